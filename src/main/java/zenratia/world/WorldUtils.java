package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

import java.awt.image.BufferedImage;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Finds a world's spawn point and draws its map.
 */
public class WorldUtils {

    static Logger log = LoggerFactory.getLogger(WorldUtils.class);

    private static final int SEA_SHALLOW = 0xff3c78b4;
    private static final int SEA_DEEP = 0xff142850;
    private static final int LAND_LOW = 0xff5a9646;
    private static final int LAND_HIGH = 0xff3c5a2d;
    private static final int DESERT = 0xffdcc88c;
    private static final int COLD_DESERT = 0xff8c7d64;
    private static final int SNOW_ICE = 0xfff0f5fa;
    private static final int SPAWN = 0xffdc1e1e;

    /**
     *  How far apart the points are that findSpawn tries, in cells.
     */
    private static final int SPAWN_STEP = 128;

    /**
     *  How far from the origin findSpawn searches, in cells.
     */
    private static final int SPAWN_SEARCH_RADIUS = 16384 * 2;

    /**
     *  Returns a point on land, standing on the ground: the plain land (not
     *  desert or ice) nearest the origin, searched in growing squares.  Failing
     *  that, any ground above the sea; failing that, the origin.
     */
    public static Vec3d findSpawn( WorldFractal fractal ) {
        Vec3d anyLand = null;
        for( int ring = 0; ring * SPAWN_STEP <= SPAWN_SEARCH_RADIUS; ring++ ) {
            for( int i = -ring; i <= ring; i++ ) {
                for( int j = -ring; j <= ring; j++ ) {
                    // Only the edge of the square is new
                    if( Math.abs(i) != ring && Math.abs(j) != ring ) {
                        continue;
                    }
                    double x = i * SPAWN_STEP + 0.5;
                    double z = j * SPAWN_STEP + 0.5;
                    double h = fractal.getHeight(x, z);
                    if( h <= WorldFractal.SEA_LEVEL + 1 ) {
                        continue;
                    }
                    Vec3d spawn = new Vec3d(x, Math.floor(h) + 1, z);
                    if( fractal.getBiome(x, z, h) == WorldFractal.Biome.Land ) {
                        return spawn;
                    }
                    if( anyLand == null ) {
                        anyLand = spawn;
                    }
                }
            }
        }
        if( anyLand != null ) {
            return anyLand;
        }
        log.warn("No land found near the origin of:" + fractal);
        return new Vec3d(0.5, Math.floor(fractal.getHeight(0.5, 0.5)) + 1, 0.5);
    }

    /**
     *  Draws the world's standard map preview around its spawn point (the one
     *  kept in the info, else one found now).
     */
    public static BufferedImage createMapImage( WorldInfo info ) {
        WorldFractal fractal = WorldFractalFactory.create(info);
        Vec3d spawn = info.getSpawnPoint();
        if( spawn == null ) {
            spawn = findSpawn(fractal);
        }
        int size = GameConstants.MAP_PREVIEW_SIZE;
        double range = GameConstants.MAP_PREVIEW_RANGE;
        return createMapImage(fractal, spawn, size, spawn.x - range * 0.5, spawn.z - range * 0.5, range);
    }

    /**
     *  Draws the square of the world from (x, z) that is size wide into an
     *  imageSize square image, sea, land, desert, cold desert and snow/ice in
     *  their colours, and marks the spawn point when it is not null.  The
     *  image's first row is the square's +z edge, its last row the (x, z) edge,
     *  so that shown as a jME texture -z is up.  Progress goes to a "Rendering
     *  map..." tracker.
     */
    public static BufferedImage createMapImage( WorldFractal fractal, Vec3d spawn, int imageSize,
                                                double x, double z, double size ) {
        BufferedImage image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        ProgressTracker tracker = ProgressTrackers.openTracker("Rendering map...");
        tracker.setMax(imageSize);
        try {
            double step = size / imageSize;
            for( int row = 0; row < imageSize; row++ ) {
                double wz = z + size - (row + 0.5) * step;
                for( int col = 0; col < imageSize; col++ ) {
                    double wx = x + (col + 0.5) * step;
                    image.setRGB(col, row, getMapColor(fractal, wx, wz));
                }
                tracker.increment();
            }
        } finally {
            tracker.close(true);
        }
        if( spawn != null ) {
            int col = (int)Math.floor((spawn.x - x) / size * imageSize);
            int row = (int)Math.floor((z + size - spawn.z) / size * imageSize);
            markSpawn(image, col, row);
        }
        return image;
    }

    /**
     *  Returns the same map as createMapImage (without a spawn mark) as ARGB
     *  bytes, first row first, for a jME ARGB8 image.
     */
    public static byte[] createPreview( WorldFractal fractal, int imageSize, double x, double z, double size ) {
        BufferedImage image = createMapImage(fractal, null, imageSize, x, z, size);
        byte[] result = new byte[imageSize * imageSize * 4];
        int index = 0;
        for( int row = 0; row < imageSize; row++ ) {
            for( int col = 0; col < imageSize; col++ ) {
                int argb = image.getRGB(col, row);
                result[index++] = (byte)(argb >>> 24);
                result[index++] = (byte)(argb >>> 16);
                result[index++] = (byte)(argb >>> 8);
                result[index++] = (byte)argb;
            }
        }
        return result;
    }

    /**
     *  The same as createPreview().
     */
    public static byte[] createPreviewOld( WorldFractal fractal, int imageSize, double x, double z, double size ) {
        return createPreview(fractal, imageSize, x, z, size);
    }

    /**
     *  Returns the map colour of the world at x, z: its biome's colour, sea
     *  darker with depth and land darker with height.
     */
    public static int getMapColor( WorldFractal fractal, double x, double z ) {
        double h = fractal.getHeight(x, z);
        return getMapColor(fractal.getBiome(x, z, h), h);
    }

    /**
     *  Returns the map colour of the biome at the ground height h.
     */
    public static int getMapColor( WorldFractal.Biome biome, double h ) {
        switch( biome ) {
            case Sea:
                return mix(SEA_SHALLOW, SEA_DEEP, (WorldFractal.SEA_LEVEL - h) / WorldFractal.SEA_LEVEL);
            case Desert:
                return DESERT;
            case ColdDesert:
                return COLD_DESERT;
            case SnowIce:
                return SNOW_ICE;
            default:
                return mix(LAND_LOW, LAND_HIGH, (h - WorldFractal.SEA_LEVEL) / 200);
        }
    }

    private static int mix( int c1, int c2, double t ) {
        t = Math.max(0, Math.min(1, t));
        int result = 0xff000000;
        for( int shift = 0; shift <= 16; shift += 8 ) {
            int a = (c1 >> shift) & 0xff;
            int b = (c2 >> shift) & 0xff;
            result |= ((int)Math.round(a + (b - a) * t)) << shift;
        }
        return result;
    }

    /**
     *  Draws a ring with a dot in its middle at col, row.
     */
    private static void markSpawn( BufferedImage image, int col, int row ) {
        int radius = 5;
        for( int i = -radius; i <= radius; i++ ) {
            for( int j = -radius; j <= radius; j++ ) {
                int x = col + i;
                int y = row + j;
                if( x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight() ) {
                    continue;
                }
                double d = Math.sqrt(i * i + j * j);
                if( d <= 1.5 || (d >= radius - 1.5 && d <= radius) ) {
                    image.setRGB(x, y, SPAWN);
                }
            }
        }
    }
}
