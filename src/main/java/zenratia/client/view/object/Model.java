package zenratia.client.view.object;

import com.jme3.scene.Node;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import zenratia.shape.ShapeName;

/**
 *  The view of an entity's shape: a node that ModelViewState places where the
 *  entity is, holding the shape's spatial once it is loaded.
 */
public interface Model {

    public EntityId getEntityId();

    public ShapeName getShapeName();

    public Node getNode();

    /**
     *  Takes a new shape name with the same full name but other add-ons.
     */
    public void setShapeName( ShapeName shapeName );

    /**
     *  Sets the node to the location and shows or hides the spatial.
     */
    public void update( Vec3d location );

    /**
     *  Sets the light (packed as LightUtils reads it) the model is drawn with.
     */
    public void setLighting( int lighting );

    /**
     *  The offset of the center of mass from the model's location.
     */
    public Vec3d getCenterOffset();
}
