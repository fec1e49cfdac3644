/*
 * Holds an entity's view: a node named after the entity, plus a spatial that subclasses supply
 * later through updateSpatial. updateSpatial replaces any earlier spatial under the node and
 * publishes the new one through a versioned holder. update moves the node on every call and hides
 * or shows the spatial by cull hint according to the dynamic visibility flag. setShapeName passes
 * only real name changes to onAddOnUpdate, which subclasses can override.
 */
package zenratia.client.view.object;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A model whose spatial arrives later (updateSpatial) and is shown by
 *  update() unless dynamic visibility is off.
 */
public abstract class AbstractModel implements Model {

    static Logger log = LoggerFactory.getLogger(AbstractModel.class);

    private final EntityId entityId;
    private final ShapeInfo shapeInfo;
    /**
     * Not final, because onAddOnUpdate replaces it when the add-ons change.
     */
    private volatile ShapeName shapeName;
    private final Node node;
    /**
     * Each setObject bumps the holder's version, so anyone watching a reference can notice that a
     * new spatial has arrived.
     */
    private final VersionedHolder<Spatial> spatialHolder = new VersionedHolder<>();
    private boolean visible = true;

    public AbstractModel( EntityId entityId, ShapeName shapeName, ShapeInfo shapeInfo ) {
        this.entityId = entityId;
        this.shapeName = shapeName;
        this.shapeInfo = shapeInfo;
        this.node = new Node("model:" + entityId);
    }

    @Override
    public EntityId getEntityId() {
        return entityId;
    }

    @Override
    public ShapeName getShapeName() {
        return shapeName;
    }

    @Override
    public Node getNode() {
        return node;
    }

    public VersionedHolder<Spatial> getSpatialHolder() {
        return spatialHolder;
    }

    @Override
    public void setShapeName( ShapeName shapeName ) {
        // Equal names, including both null, do nothing, so onAddOnUpdate runs only on a real
        // change.
        if( !Objects.equals(this.shapeName, shapeName) ) {
            onAddOnUpdate(shapeName);
        }
    }

    /**
     * An override must call this or store the name itself, or getShapeName keeps returning the old
     * name.
     */
    protected void onAddOnUpdate( ShapeName shapeName ) {
        this.shapeName = shapeName;
    }

    /**
     *  False keeps the spatial hidden (the player's own avatar).
     */
    public void setDynamicVisibility( boolean visible ) {
        this.visible = visible;
    }

    protected void updateSpatial( Spatial spatial ) {
        Spatial old = spatialHolder.getObject();
        // Null on the first call, when there is nothing to detach yet.
        if( old != null ) {
            old.removeFromParent();
        }
        node.attachChild(spatial);
        spatialHolder.setObject(spatial);
    }

    @Override
    public void update( Vec3d location ) {
        node.setLocalTranslation(location.toVector3f());
        Spatial spatial = spatialHolder.getObject();
        if( spatial != null ) {
            // The cull hint is applied here, not in setDynamicVisibility, so the flag also covers
            // a spatial that arrives after it was set.
            spatial.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + entityId + ", " + shapeName + ", " + shapeInfo + "]";
    }
}
