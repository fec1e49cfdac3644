package zenratia.fabric;

import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricTexture {

    static Logger log = LoggerFactory.getLogger(FabricTexture.class);

    public FabricTexture(ColorRGBA arg0) {
    }

    public FabricTexture(String arg0) {
    }

    public FabricTexture(String arg0, ColorRGBA arg1) {
    }
}
