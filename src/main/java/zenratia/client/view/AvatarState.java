package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.renderer.Camera;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.state.GameSystemsState;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The player's avatar: its entity and its position, which starts at the
 * spawn and then follows the camera (moved by MovementState) at EYE_HEIGHT
 * below it.  The views draw x and z relative to the low corner of the leaf
 * column the avatar is in (y as is), so the camera sits there too and is
 * moved back by a leaf when the avatar crosses into the next column.
 */
public class AvatarState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    public static final double EYE_HEIGHT = 1.6;

    private EntityId avatarId;
    private Camera camera;
    private Vec3d center = new Vec3d();
    private final VersionedHolder<Vec3d> position = new VersionedHolder<>(new Vec3d());

    public AvatarState() {
    }

    public EntityId getAvatarId() {
        return avatarId;
    }

    public Vec3d getPosition() {
        return position.getObject();
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return position.createReference();
    }

    @Override
    protected void initialize( Application app ) {
        this.avatarId = getState(GameSessionState.class, true).getGameSession().getAvatar();
        this.camera = app.getCamera();
        SpawnPosition spawn = getState(GameSystemsState.class, true).get(SpawnPosition.class, true);
        log.info("Avatar:" + avatarId + " at:" + spawn);
        position.setObject(spawn.getLocation());
        placeCamera(spawn.getLocation());
        getState(MovementState.class, true).initializeRotation(spawn.getOrientation());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    public void update( float tpf ) {
        Vec3d pos = new Vec3d(camera.getLocation()).addLocal(center.x, -EYE_HEIGHT, center.z);
        if( !pos.equals(position.getObject()) ) {
            position.setObject(pos);
            if( !getColumn(pos).equals(center) ) {
                placeCamera(pos);
            }
        }
    }

    protected static Vec3d getColumn( Vec3d pos ) {
        return new Vec3d(Math.floor(pos.x / 32) * 32, 0, Math.floor(pos.z / 32) * 32);
    }

    protected void placeCamera( Vec3d pos ) {
        center = getColumn(pos);
        camera.setLocation(pos.subtract(center).addLocal(0, EYE_HEIGHT, 0).toVector3f());
    }

    @Override
    protected void onDisable() {
    }
}
