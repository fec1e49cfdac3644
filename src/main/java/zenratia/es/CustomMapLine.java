package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringIndex;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A line a player draws on the map: its two world end points, the pattern it is drawn with (an
 * icon name such as "/Interface/line-styles.png(0,7)", kept as an id in the entity data's string
 * index) and the id of the tile that holds its first end, by which the map finds the lines of
 * the tiles it shows.
 */
public class CustomMapLine implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(CustomMapLine.class);

    // Kept as plain doubles so that SqlEntityData and the network serializer store them directly
    private double x1;
    private double y1;
    private double z1;
    private double x2;
    private double y2;
    private double z2;
    private int patternId;
    private long tileId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public CustomMapLine() {
    }

    public CustomMapLine( Vec3d end1, Vec3d end2, int patternId ) {
        this.x1 = end1.x;
        this.y1 = end1.y;
        this.z1 = end1.z;
        this.x2 = end2.x;
        this.y2 = end2.y;
        this.z2 = end2.z;
        this.patternId = patternId;
        this.tileId = TileId.fromWorld(end1.floor()).getId();
    }

    /**
     * Creates a line with the named pattern. A client can only use pattern names the server
     * already has in its string index; the server adds new ones.
     */
    public static CustomMapLine create( Vec3d end1, Vec3d end2, String patternName, EntityData ed ) {
        StringIndex strings = ed.getStrings();
        int id = strings.getStringId(patternName, false);
        if( id < 0 ) {
            id = strings.getStringId(patternName, true);
        }
        return new CustomMapLine(end1, end2, id);
    }

    /**
     * Matches the lines whose first end lies in the tile with the given id.
     */
    public static ComponentFilter<CustomMapLine> filterTileId( long tileId ) {
        return Filters.fieldEquals(CustomMapLine.class, "tileId", tileId);
    }

    public Vec3d getEnd1() {
        return new Vec3d(x1, y1, z1);
    }

    public Vec3d getEnd2() {
        return new Vec3d(x2, y2, z2);
    }

    public int getPatternId() {
        return patternId;
    }

    public String getPatternName( EntityData ed ) {
        return ed.getStrings().getString(patternId);
    }

    public long getTileId() {
        return tileId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[end1=" + getEnd1() + ", end2=" + getEnd2()
                + ", patternId=" + patternId + ", tileId=" + tileId + "]";
    }
}
