package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A GUI component that shows a 3D spatial, for example as a button's
 *  icon.  The spatial is sized from its bounds, scaled down to fit the
 *  max size, and takes space beside the next layer (text) like an icon:
 *  left or right by the horizontal alignment, over it when centered.
 *  It is centered vertically.
 */
public class SpatialComponent extends AbstractGuiComponent {

    static Logger log = LoggerFactory.getLogger(SpatialComponent.class);

    private Node holder = new Node("SpatialComponent");
    private Vector3f margin = new Vector3f();
    private Vector3f maxSize;
    private HAlignment hAlign = HAlignment.Left;

    public SpatialComponent( Node spatial ) {
        holder.attachChild(spatial);
    }

    public void setHAlignment( HAlignment hAlign ) {
        this.hAlign = hAlign;
        invalidate();
    }

    public void setMargin( float x, float y, float z ) {
        margin.set(x, y, z);
        invalidate();
    }

    public void setMaxSize( float x, float y, float z ) {
        maxSize = new Vector3f(x, y, z);
        invalidate();
    }

    /**
     *  The bounds of the geometry below the root in the root's own space
     *  (without its local transform); empty at the origin when there is none.
     */
    public static BoundingBox getBounds( Spatial root ) {
        BoundingBox[] result = new BoundingBox[1];
        root.depthFirstTraversal(s -> {
            if( !(s instanceof Geometry) || ((Geometry)s).getModelBound() == null ) {
                return;
            }
            Transform t = new Transform();
            for( Spatial p = s; p != root; p = p.getParent() ) {
                t.combineWithParent(p.getLocalTransform());
            }
            BoundingVolume bv = ((Geometry)s).getModelBound().transform(t, null);
            if( result[0] == null ) {
                result[0] = new BoundingBox(bv.getCenter(), 0, 0, 0);
            }
            result[0].mergeLocal(bv);
        });
        return result[0] != null ? result[0] : new BoundingBox(new Vector3f(), 0, 0, 0);
    }

    protected float getScale( Vector3f size ) {
        float scale = 1;
        if( maxSize != null ) {
            for( int i = 0; i < 3; i++ ) {
                if( size.get(i) > maxSize.get(i) && maxSize.get(i) > 0 ) {
                    scale = Math.min(scale, maxSize.get(i) / size.get(i));
                }
            }
        }
        return scale;
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
        Vector3f bounds = getBounds(holder).getExtent(null).multLocal(2);
        bounds.multLocal(getScale(bounds));
        if( hAlign != HAlignment.Center ) {
            size.x += bounds.x + margin.x * 2;
        } else {
            size.x = Math.max(size.x, bounds.x + margin.x * 2);
        }
        size.y = Math.max(size.y, bounds.y + margin.y * 2);
        size.z = Math.max(size.z, bounds.z + margin.z * 2);
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        BoundingBox bb = getBounds(holder);
        Vector3f min = bb.getMin(null);
        Vector3f max = bb.getMax(null);
        Vector3f extents = max.subtract(min);
        float scale = getScale(extents);
        float w = extents.x * scale;
        float h = extents.y * scale;
        float x;
        switch( hAlign ) {
            case Left:
                x = pos.x + margin.x;
                pos.x += w + margin.x * 2;
                size.x -= w + margin.x * 2;
                break;
            case Right:
                x = pos.x + size.x - margin.x - w;
                size.x -= w + margin.x * 2;
                break;
            default:
                x = pos.x + (size.x - w) * 0.5f;
                break;
        }
        // GUI y goes down from the top edge at pos.y
        float top = pos.y - (size.y - h) * 0.5f;
        holder.setLocalScale(scale);
        holder.setLocalTranslation(x - min.x * scale, top - max.y * scale, pos.z + margin.z - min.z * scale);
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        getNode().attachChild(holder);
    }

    @Override
    public void detach( GuiControl parent ) {
        holder.removeFromParent();
        super.detach(parent);
    }
}
