package zenratia.fabric;

import com.jme3.asset.AssetManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricType {

    static Logger log = LoggerFactory.getLogger(FabricType.class);

    public FabricType(String arg0, String arg1) {
    }

    public FabricType diffuse(FabricTexture arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void initialize(AssetManager arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public FabricType specular(FabricTexture arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
