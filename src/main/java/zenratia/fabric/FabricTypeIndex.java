package zenratia.fabric;

import zenratia.fabric.io.FabricTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricTypeIndex {

    static Logger log = LoggerFactory.getLogger(FabricTypeIndex.class);

    public static int findType(String arg0, Object arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public static Object getTypes() {
        throw new UnsupportedOperationException("not yet joined");
    }

    private static FabricTypeData data;

    /**
     * Keeps the fabric types the server sent (reading them into types is issue 6's).
     */
    public static void initialize(FabricTypeData fabrics) {
        data = fabrics;
    }

    public static void reset() {
        data = null;
    }
}
