package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A layer of the map tool: MapToolState starts, updates and stops every layer, gives each the
 * size of the view and passes the mouse to the active one. The tool id is the server's entity
 * for the layer's tool; actions for it go to GameSession.runAction(toolId, ...). The methods
 * here do nothing.
 */
public abstract class DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(DefaultMapToolLayer.class);

    private EntityId toolId;

    public DefaultMapToolLayer() {
    }

    protected void setToolId( EntityId toolId ) {
        this.toolId = toolId;
    }

    public EntityId getToolId() {
        return toolId;
    }

    protected void onActivate() {
    }

    protected void onDeactivate() {
    }

    /**
     * The view's half size around its center, in view units.
     */
    public void updateViewPort( Vector2f viewRadius ) {
    }

    public void start() {
    }

    public void update() {
    }

    public void stop() {
    }

    /**
     * Returns the id of the entity this layer shows with the spatial, or null.
     */
    public EntityId getEntityIdForCollision( Spatial collision ) {
        return null;
    }

    public void hover( Vec3d world, Spatial collision ) {
    }

    public void click( int button, Vec3d world, Spatial collision ) {
    }

    public void startDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
    }

    public void drag( int button, Vec3d start, Vec3d end, Spatial collision ) {
    }

    public void endDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
    }
}
