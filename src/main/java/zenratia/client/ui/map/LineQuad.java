package zenratia.client.ui.map;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A flat band between two view points, drawn with MatDefs/LineQuad.j3md: the texture's u repeats
 * along the band (in the shader) and its v runs from v1 to v2 across it.
 */
public class LineQuad {

    static Logger log = LoggerFactory.getLogger(LineQuad.class);

    private static final float WIDTH = 6;
    /**
     * View units along the line for one repeat of the pattern.
     */
    private static final float PATTERN_LENGTH = 32;

    private final Mesh mesh = new Mesh();
    private final float[] pos = new float[12];
    private float length;
    private float v1 = 0;
    private float v2 = 1;

    public LineQuad( ColorRGBA color ) {
        float[] colors = new float[16];
        for( int i = 0; i < 16; i += 4 ) {
            colors[i] = color.r;
            colors[i + 1] = color.g;
            colors[i + 2] = color.b;
            colors[i + 3] = color.a;
        }
        mesh.setBuffer(Type.Position, 3, pos);
        mesh.setBuffer(Type.Color, 4, colors);
        mesh.setBuffer(Type.Index, 3, new short[] { 0, 1, 2, 0, 2, 3 });
        updateTexCoords();
        mesh.updateBound();
    }

    public Mesh getMesh() {
        return mesh;
    }

    public void updateStyle( float v1, float v2 ) {
        this.v1 = v1;
        this.v2 = v2;
        updateTexCoords();
    }

    public void updateEnds( Vector3f end1, Vector3f end2 ) {
        Vector3f dir = end2.subtract(end1);
        length = dir.length();
        dir.normalizeLocal();
        float nx = -dir.y * WIDTH * 0.5f;
        float ny = dir.x * WIDTH * 0.5f;
        setCorner(0, end1.x - nx, end1.y - ny);
        setCorner(1, end2.x - nx, end2.y - ny);
        setCorner(2, end2.x + nx, end2.y + ny);
        setCorner(3, end1.x + nx, end1.y + ny);
        mesh.setBuffer(Type.Position, 3, pos);
        updateTexCoords();
        mesh.updateBound();
        // Picking would otherwise use the triangles from before
        mesh.clearCollisionData();
    }

    private void setCorner( int i, float x, float y ) {
        pos[i * 3] = x;
        pos[i * 3 + 1] = y;
    }

    private void updateTexCoords() {
        float u = length / PATTERN_LENGTH;
        mesh.setBuffer(Type.TexCoord, 2, new float[] { 0, v1, u, v1, u, v2, 0, v2 });
    }
}
