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
