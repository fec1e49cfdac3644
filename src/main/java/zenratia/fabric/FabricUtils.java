package zenratia.fabric;

import com.simsilica.mblock.CellArray;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricUtils {

    static Logger log = LoggerFactory.getLogger(FabricUtils.class);

    public static CellArray remap(CellArray arg0, Map<Integer, Integer> arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public static int toCell(int arg0, int arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public static int toFabric(int arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public static int toShape(int arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
