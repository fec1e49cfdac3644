package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outer size of an object, in world units.
 */
public class ObjectVolume implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectVolume.class);

    // Kept as plain doubles so that SqlEntityData and the network serializer store them directly
    private double sizeX;
    private double sizeY;
    private double sizeZ;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public ObjectVolume() {
    }

    public ObjectVolume( Vec3d size ) {
        this.sizeX = size.x;
        this.sizeY = size.y;
        this.sizeZ = size.z;
    }

    public Vec3d getSize() {
        return new Vec3d(sizeX, sizeY, sizeZ);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[size=" + getSize() + "]";
    }
}
