package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An area of the world protected from changes: its min and max world corners, its area type and
 * the id of the tile that holds its min corner, by which the map finds the areas of the tiles it
 * shows.
 */
public class ProtectedArea implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ProtectedArea.class);

    // Kept as plain doubles so that SqlEntityData and the network serializer store them directly
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;
    private int areaType;
    private long tileId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public ProtectedArea() {
    }

    public ProtectedArea( Vec3d min, Vec3d max, int areaType ) {
        this.minX = min.x;
        this.minY = min.y;
        this.minZ = min.z;
        this.maxX = max.x;
        this.maxY = max.y;
        this.maxZ = max.z;
        this.areaType = areaType;
        this.tileId = TileId.fromWorld(min.floor()).getId();
    }

    /**
     * Creates the area spanned by two corners given in any order.
     */
    public static ProtectedArea create( Vec3d corner1, Vec3d corner2, int areaType ) {
        Vec3d min = new Vec3d(Math.min(corner1.x, corner2.x), Math.min(corner1.y, corner2.y),
                              Math.min(corner1.z, corner2.z));
        Vec3d max = new Vec3d(Math.max(corner1.x, corner2.x), Math.max(corner1.y, corner2.y),
                              Math.max(corner1.z, corner2.z));
        return new ProtectedArea(min, max, areaType);
    }

    /**
     * Matches the areas whose min corner lies in the tile with the given id.
     */
    public static ComponentFilter<ProtectedArea> filterTileId( long tileId ) {
        return Filters.fieldEquals(ProtectedArea.class, "tileId", tileId);
    }

    public Vec3d getMin() {
        return new Vec3d(minX, minY, minZ);
    }

    public Vec3d getMax() {
        return new Vec3d(maxX, maxY, maxZ);
    }

    public int getAreaType() {
        return areaType;
    }

    public long getTileId() {
        return tileId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[min=" + getMin() + ", max=" + getMax()
                + ", areaType=" + areaType + ", tileId=" + tileId + "]";
    }
}
