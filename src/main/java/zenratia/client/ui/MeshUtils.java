package zenratia.client.ui;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

import java.nio.FloatBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Finds where on a triangle of a mesh a point lies.
 */
public class MeshUtils {

    static Logger log = LoggerFactory.getLogger(MeshUtils.class);

    /**
     *  Returns the barycentric coordinate (u, v) of the point, in the mesh's
     *  space, on the triangle: the point is a + u * (b - a) + v * (c - a) for
     *  the triangle's corners a, b and c.
     */
    public static Vector2f getBarycentricCoord( Mesh mesh, int triangle, Vector3f point ) {
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();
        mesh.getTriangle(triangle, a, b, c);
        Vector3f e0 = b.subtract(a);
        Vector3f e1 = c.subtract(a);
        Vector3f e2 = point.subtract(a);
        float d00 = e0.dot(e0);
        float d01 = e0.dot(e1);
        float d11 = e1.dot(e1);
        float d20 = e2.dot(e0);
        float d21 = e2.dot(e1);
        float denom = d00 * d11 - d01 * d01;
        return new Vector2f((d11 * d20 - d01 * d21) / denom, (d00 * d21 - d01 * d20) / denom);
    }

    /**
     *  Returns the texture coordinate at the barycentric coordinate of the
     *  triangle.
     */
    public static Vector2f getTextureCoordinate( Mesh mesh, int triangle, Vector2f bary ) {
        int[] indices = new int[3];
        mesh.getTriangle(triangle, indices);
        FloatBuffer tex = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);
        Vector2f a = new Vector2f(tex.get(indices[0] * 2), tex.get(indices[0] * 2 + 1));
        Vector2f b = new Vector2f(tex.get(indices[1] * 2), tex.get(indices[1] * 2 + 1));
        Vector2f c = new Vector2f(tex.get(indices[2] * 2), tex.get(indices[2] * 2 + 1));
        float w = 1 - bary.x - bary.y;
        return new Vector2f(a.x * w + b.x * bary.x + c.x * bary.y, a.y * w + b.y * bary.x + c.y * bary.y);
    }
}
