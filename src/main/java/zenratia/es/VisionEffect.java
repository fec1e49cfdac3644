package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A vision effect on an avatar: the index of the effect the client runs for it and the world
 * location where it started. It lasts only while the effect runs, so it is not persistent.
 */
public class VisionEffect implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(VisionEffect.class);

    /** The index the client runs as portal blindness. */
    public static final int PORTAL_BLINDNESS = 1;

    /** The action the client runs on its avatar when the portal blindness has cleared. */
    public static final String CLEAR_PORTAL_BLINDNESS = "clearPortalBlindness";

    private int index;

    // Kept as plain ints so that the network serializer sends them directly
    private int x;
    private int y;
    private int z;

    /**
     * For serializers that create components through a no-arg constructor.
     */
    public VisionEffect() {
    }

    public VisionEffect( int index, Vec3i startLocation ) {
        this.index = index;
        this.x = startLocation.x;
        this.y = startLocation.y;
        this.z = startLocation.z;
    }

    /**
     *  The portal blindness the server gives a new avatar at its spawn when it
     *  enters the world.  The server removes it when the client runs
     *  CLEAR_PORTAL_BLINDNESS on the avatar.
     */
    public static VisionEffect portalBlindness( Vec3i spawn ) {
        return new VisionEffect(PORTAL_BLINDNESS, spawn);
    }

    public int getIndex() {
        return index;
    }

    public Vec3i getStartLocation() {
        return new Vec3i(x, y, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[index=" + index + ", startLocation=" + getStartLocation() + "]";
    }
}
