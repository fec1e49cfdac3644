/*
 * Builds a Node holding a LineQuad geometry drawn between the view positions of two MapPoints, and
 * one square handle geometry on each end. Its control holds a versioned reference to each point
 * and, on any frame where either point or the map view has changed, recomputes the band and moves
 * both handles from the points' current view positions. findEnd turns a picked handle geometry
 * back into its point, and setClipRadius passes the map's visible half size to the band's
 * material.
 */
package zenratia.client.ui.map;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The selection and drag widget of a map line or area: a highlight between its two ends and a
 * handle on each end that can be grabbed. It follows its end points as they change.
 */
public class LineWidget extends Node {

    static Logger log = LoggerFactory.getLogger(LineWidget.class);

    private static final float HANDLE_SIZE = 12;

    private final MapPoint end1;
    private final MapPoint end2;
    private final VersionedReference<MapPoint> end1Ref;
    private final VersionedReference<MapPoint> end2Ref;
    private final LineQuad line;
    private final Geometry lineGeom;
    private final Geometry handle1;
    private final Geometry handle2;

    public LineWidget( String name, MapPoint end1, MapPoint end2, AssetManager assets ) {
        super(name);
        this.end1 = end1;
        this.end2 = end2;
        this.end1Ref = end1.createReference();
        this.end2Ref = end2.createReference();

        // With an alpha of 0.6, the band shows only because of the Alpha blend mode set just
        // below.
        this.line = new LineQuad(new ColorRGBA(1, 1, 0.2f, 0.6f));
        this.lineGeom = new Geometry(name + ".line", line.getMesh());
        Material mat = new Material(assets, "MatDefs/LineQuad.j3md");
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        lineGeom.setMaterial(mat);
        attachChild(lineGeom);

        this.handle1 = createHandle(name + ".end1");
        this.handle2 = createHandle(name + ".end2");

        // A new VersionedReference starts at its object's current version, so the control sees no
        // change until a point moves; this first placement is needed or everything would stay at
        // the origin.
        resetPosition();
        addControl(new AbstractControl() {
            @Override
            protected void controlUpdate( float tpf ) {
                // Both are checked so that each consumes its change
                boolean changed = end1Ref.update();
                changed |= end2Ref.update();
                if( changed ) {
                    resetPosition();
                }
            }

            @Override
            protected void controlRender( RenderManager rm, ViewPort vp ) {
            }
        });
    }

    private Geometry createHandle( String name ) {
        // A Quad grows up and right from its origin, which is why resetPosition shifts each handle
        // by half its size.
        Geometry handle = new Geometry(name, new Quad(HANDLE_SIZE, HANDLE_SIZE));
        handle.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.Yellow, false).getMaterial());
        attachChild(handle);
        return handle;
    }

    public MapPoint getEnd1() {
        return end1;
    }

    public MapPoint getEnd2() {
        return end2;
    }

    /**
     * Returns the end whose handle is the spatial, or null.
     */
    public MapPoint findEnd( Spatial spatial ) {
        // Picking must return the handle geometries themselves, since they are matched by identity
        // and not by name.
        if( spatial == handle1 ) {
            return end1;
        }
        if( spatial == handle2 ) {
            return end2;
        }
        return null;
    }

    public void setClipRadius( Vector2f clipRadius ) {
        lineGeom.getMaterial().setVector2("ClipRadius", clipRadius);
    }

    protected void resetPosition() {
        Vector3f v1 = end1.getView();
        Vector3f v2 = end2.getView();
        line.updateEnds(v1, v2);
        // The geometry's bound is refreshed after the mesh changes so culling and picking use the
        // new extent.
        lineGeom.updateModelBound();
        // LineQuad leaves its z at 0, so a z of 1 puts the handles in front of the band; an end at
        // view (100, 40) gives a handle spanning x 94 to 106 and y 34 to 46.
        handle1.setLocalTranslation(v1.x - HANDLE_SIZE * 0.5f, v1.y - HANDLE_SIZE * 0.5f, 1);
        handle2.setLocalTranslation(v2.x - HANDLE_SIZE * 0.5f, v2.y - HANDLE_SIZE * 0.5f, 1);
    }
}
