package zenratia.character;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricName {

    static Logger log = LoggerFactory.getLogger(FabricName.class);

    public String getName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Object getVariation() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
