package zenratia.client.view.object;

import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.mathd.Vec3d;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public abstract class AbstractModel implements zenratia.client.view.object.Model {

    static Logger log = LoggerFactory.getLogger(AbstractModel.class);

    public AbstractModel(EntityId arg0, ShapeName arg1, ShapeInfo arg2) {
    }

    public Vec3d getCenterOffset() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityId getEntityId() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public ShapeName getShapeName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedHolder<Spatial> getSpatialHolder() {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void onAddOnUpdate(ShapeName arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setDynamicVisibility(boolean arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setLighting(int arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void updateSpatial(Spatial arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
