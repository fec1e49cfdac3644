package zenratia.character;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricOption {

    static Logger log = LoggerFactory.getLogger(FabricOption.class);

    public List<FabricName> getFabrics() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public String getName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public FabricName getTargetFabric() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
