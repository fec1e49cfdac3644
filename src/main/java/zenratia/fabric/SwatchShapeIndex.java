package zenratia.fabric;

import zenratia.fabric.io.SwatchShapeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class SwatchShapeIndex {

    static Logger log = LoggerFactory.getLogger(SwatchShapeIndex.class);

    public static Object getShapes() {
        throw new UnsupportedOperationException("not yet joined");
    }

    private static SwatchShapeData data;

    /**
     * Keeps the swatch shapes the server sent (reading them into shapes is issue 6's).
     */
    public static void initialize(SwatchShapeData shapes) {
        data = shapes;
    }

    public static void reset() {
        data = null;
    }

    public static int transform(Transform arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
