package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class AvatarState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    public AvatarState() {
    }

    public VersionedReference<Vec3d> createPositionReference() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityId getAvatarId() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Vec3d getPosition() {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    protected void initialize(com.jme3.app.Application app) {
    }

    @Override
    protected void cleanup(com.jme3.app.Application app) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
