package zenratia.client.view.object;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class SpatialUtils {

    static Logger log = LoggerFactory.getLogger(SpatialUtils.class);

    public static Spatial createDebugSphere(String arg0, float arg1, ColorRGBA arg2, Object arg3) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
