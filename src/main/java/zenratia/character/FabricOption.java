package zenratia.character;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A fabric of a clothing template that the player may swap: the fabric
 *  the template's design uses and the fabrics it may become, taken from
 *  the named palette when the template index is expanded.
 */
public class FabricOption {

    static Logger log = LoggerFactory.getLogger(FabricOption.class);

    private String name;
    private FabricName targetFabric;
    String palette;
    List<FabricName> fabrics;

    public List<FabricName> getFabrics() {
        return fabrics;
    }

    public String getName() {
        return name;
    }

    public FabricName getTargetFabric() {
        return targetFabric;
    }
}
