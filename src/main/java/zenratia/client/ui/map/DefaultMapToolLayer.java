package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public abstract class DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(DefaultMapToolLayer.class);

    public DefaultMapToolLayer() {
    }

    public void click(int arg0, Vec3d arg1, Spatial arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void drag(int arg0, Vec3d arg1, Vec3d arg2, Spatial arg3) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void endDrag(int arg0, Vec3d arg1, Vec3d arg2, Spatial arg3) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityId getEntityIdForCollision(Spatial arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityId getToolId() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void hover(Vec3d arg0, Spatial arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void onActivate() {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void onDeactivate() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void start() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void startDrag(int arg0, Vec3d arg1, Vec3d arg2, Spatial arg3) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void stop() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void update() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void updateViewPort(Vector2f arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
