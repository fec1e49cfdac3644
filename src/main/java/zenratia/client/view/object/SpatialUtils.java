package zenratia.client.view.object;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Sphere;
import com.simsilica.lemur.GuiGlobals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Spatial helpers for the object views.
 */
public class SpatialUtils {

    static Logger log = LoggerFactory.getLogger(SpatialUtils.class);

    /**
     *  An unshaded sphere of the radius and color; parms is not used yet.
     */
    public static Spatial createDebugSphere( String name, float radius, ColorRGBA color, Object parms ) {
        Geometry geom = new Geometry(name, new Sphere(12, 12, radius));
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(color, false).getMaterial());
        return geom;
    }
}
