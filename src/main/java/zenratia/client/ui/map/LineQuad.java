package zenratia.client.ui.map;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class LineQuad {

    static Logger log = LoggerFactory.getLogger(LineQuad.class);

    public LineQuad(ColorRGBA arg0) {
    }

    public Mesh getMesh() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void updateEnds(Vector3f arg0, Vector3f arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void updateStyle(float arg0, float arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
