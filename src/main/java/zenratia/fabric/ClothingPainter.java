package zenratia.fabric;

import com.jme3.texture.Texture;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClothingPainter {

    static Logger log = LoggerFactory.getLogger(ClothingPainter.class);

    public ClothingPainter() {
    }

    public ClothingPainter(boolean arg0) {
    }

    public Texture getDiffuseTexture() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Texture getNormalTexture() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Texture getSpecularTexture() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean repaint(CellArray arg0, FabricType arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean repaint(CellArray arg0, FabricType arg1, boolean[][] arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
