package zenratia.fabric;

import com.jme3.asset.AssetManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ShapeConfig {

    static Logger log = LoggerFactory.getLogger(ShapeConfig.class);

    public static void loadAssets(AssetManager arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
