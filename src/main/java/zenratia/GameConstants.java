package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Constants shared by the game's client and its worlds.
 */
public class GameConstants {

    static Logger log = LoggerFactory.getLogger(GameConstants.class);

    /**
     *  The camera's field of view in the game, in degrees.
     */
    public static final float DEFAULT_FOV = 60f;

    /**
     *  The file in a world's folder that holds its map preview (PNG).
     */
    public static final String MAP_PREVIEW_IMAGE = "map-preview.png";

    /**
     *  The width and height in pixels of a world's map preview image.
     */
    public static final int MAP_PREVIEW_SIZE = 384;

    /**
     *  The width and depth in world units (cells) that the map preview covers,
     *  centered on the spawn point: two sedectiles.
     */
    public static final double MAP_PREVIEW_RANGE = 16384 * 2;

    /**
     *  The version of each store a world keeps in its folder.  A world saved
     *  with other versions is listed as invalid.
     */
    public static final Map<String, Integer> WORLD_DB_VERSIONS = createWorldDbVersions();

    /**
     *  The object state protocol for the ethereal client.  Null until the
     *  networking stand-ins (com.simsilica.ethereal) define its type.
     */
    public static final Object OBJECT_PROTOCOL = null;

    /**
     *  The zone grid that object updates are sent in, and how many zones around
     *  the player each client gets.
     */
    public static final Grid ZONE_GRID = new Grid(64, 64, 64);
    public static final Vec3i ZONE_RADIUS = new Vec3i(1, 1, 1);

    private static Map<String, Integer> createWorldDbVersions() {
        Map<String, Integer> result = new TreeMap<>();
        result.put("entities", 1);
        result.put("sedectiles", 1);
        return Collections.unmodifiableMap(result);
    }
}
