package zenratia.client.ui;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class MeshUtils {

    static Logger log = LoggerFactory.getLogger(MeshUtils.class);

    public static Vector2f getBarycentricCoord(Mesh arg0, int arg1, Vector3f arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public static Vector2f getTextureCoordinate(Mesh arg0, int arg1, Vector2f arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
