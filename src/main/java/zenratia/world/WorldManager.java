package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.sql.SqlEntityData;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.WorldGrids;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import standin.server.FractalWorld;
import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An open world: its info, its entities (kept by a SqlEntityData in the
 *  world's folder) and its sedectiles.  close() releases them.
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    /**
     *  How long the entity DB may hold writes before it flushes them, in ms.
     */
    private static final long ENTITY_WRITE_DELAY = 100;

    private final WorldInfo info;
    private final SqlEntityData ed;
    private final SedectileManager sedectiles;
    private final FractalWorld world;

    protected WorldManager( WorldInfo info ) throws SQLException {
        this.info = info;
        File dir = new File(info.getDirectory());
        // Shape names with their add-ons outgrow the string table's 50 characters
        this.ed = new SqlEntityData(dir, ENTITY_WRITE_DELAY) {{
            execute("ALTER TABLE STRINGS ALTER COLUMN val VARCHAR(1024)");
        }};
        WorldFractal fractal = WorldFractalFactory.create(info);
        this.sedectiles = new SedectileManager(fractal, new File(dir, "sedectiles"));
        this.world = new FractalWorld(fractal);
    }

    /**
     *  Creates the world for a new info from WorldLibrary.createWorldInfo():
     *  finds its spawn point and keeps it in the info, stores its map preview
     *  and opens its entities.
     */
    public static WorldManager createWorld( WorldInfo info ) {
        log.info("Creating world:" + info);
        WorldFractal fractal = WorldFractalFactory.create(info);
        info.setSpawnPoint(WorldUtils.findSpawn(fractal));
        WorldLibrary.saveWorldInfo(info);
        resetWorldPreviewImage(info, WorldUtils.createMapImage(info));
        try {
            return new WorldManager(info);
        } catch( SQLException e ) {
            throw new RuntimeException("Error creating world entities in:" + info.getDirectory(), e);
        }
    }

    /**
     *  Opens an existing world.
     */
    public static WorldManager loadWorld( WorldInfo info ) throws SQLException {
        log.info("Loading world:" + info);
        return new WorldManager(info);
    }

    /**
     *  Makes the image the world's map preview and stores it in the world's
     *  folder as GameConstants.MAP_PREVIEW_IMAGE.
     */
    public static void resetWorldPreviewImage( WorldInfo info, BufferedImage image ) {
        info.setPreview(image);
        File file = info.getFile(GameConstants.MAP_PREVIEW_IMAGE);
        try {
            ImageIO.write(image, "png", file);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error writing:" + file, e);
        }
    }

    public WorldInfo getInfo() {
        return info;
    }

    public EntityData getEntityData() {
        return ed;
    }

    /**
     *  Returns the entity whose Name is the given name, or null.
     */
    public EntityId findNamedEntity( String name ) {
        return ed.findEntity(Filters.fieldEquals(Name.class, "name", name), Name.class);
    }

    /**
     *  Returns the Name of the entity, or null when it has none.
     */
    public String getName( EntityId entity ) {
        Name name = ed.getComponent(entity, Name.class);
        return name == null ? null : name.getName();
    }

    public SedectileManager getSedectileManager() {
        return sedectiles;
    }

    /**
     *  The world the server keeps: its leaves, generated from the fractal.
     */
    public FractalWorld getWorld() {
        return world;
    }

    /**
     *  Closes the world's entity DB, which writes out what it holds.
     */
    public void close() {
        log.info("Closing world:" + info);
        ed.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + info + "]";
    }

    /**
     *  Keeps the world's sedectiles: each is generated from the world's fractal
     *  once, stored in the world's folder and read back from there after.
     */
    public static class SedectileManager {
        private final WorldFractal fractal;
        private final File dir;
        private final Map<SedectileId, Sedectile> cache = new HashMap<>();

        public SedectileManager( WorldFractal fractal, File dir ) {
            this.fractal = fractal;
            this.dir = dir;
        }

        /**
         *  Returns the sedectile, loading or generating it as needed.
         */
        public Sedectile getSedectile( SedectileId id ) {
            return getSedectile(id, true);
        }

        /**
         *  Returns the sedectile from memory or from its file.  One that does
         *  not exist yet is generated and stored when create is true, else
         *  null is returned.
         */
        public synchronized Sedectile getSedectile( SedectileId id, boolean create ) {
            Sedectile result = cache.get(id);
            if( result != null ) {
                return result;
            }
            File file = getFile(id);
            try {
                if( file.exists() ) {
                    result = Sedectile.read(id, file);
                } else if( create ) {
                    result = Sedectile.generate(id, fractal);
                    dir.mkdirs();
                    result.write(file);
                } else {
                    return null;
                }
            } catch( IOException e ) {
                throw new UncheckedIOException("Error with sedectile file:" + file, e);
            }
            cache.put(id, result);
            return result;
        }

        public File getFile( SedectileId id ) {
            return new File(dir, id.getX() + "_" + id.getZ() + ".dat");
        }
    }

    /**
     *  The world's ground over one sedectile sampled every SAMPLE_SPACING
     *  cells: the height and biome at each sample.
     */
    public static class Sedectile {
        public static final int SAMPLE_SPACING = 64;
        public static final int SAMPLES = WorldGrids.SEDECTILE_SIZE / SAMPLE_SPACING;
        private static final int FILE_VERSION = 1;

        private final SedectileId id;
        private final short[] heights;
        private final byte[] biomes;

        protected Sedectile( SedectileId id, short[] heights, byte[] biomes ) {
            this.id = id;
            this.heights = heights;
            this.biomes = biomes;
        }

        public static Sedectile generate( SedectileId id, WorldFractal fractal ) {
            Vec3i origin = id.getWorld(null);
            short[] heights = new short[SAMPLES * SAMPLES];
            byte[] biomes = new byte[SAMPLES * SAMPLES];
            for( int i = 0; i < SAMPLES; i++ ) {
                for( int j = 0; j < SAMPLES; j++ ) {
                    double x = origin.x + i * SAMPLE_SPACING;
                    double z = origin.z + j * SAMPLE_SPACING;
                    double h = fractal.getHeight(x, z);
                    heights[i * SAMPLES + j] = (short)Math.min(Short.MAX_VALUE, Math.floor(h));
                    biomes[i * SAMPLES + j] = (byte)fractal.getBiome(x, z, h).ordinal();
                }
            }
            return new Sedectile(id, heights, biomes);
        }

        public static Sedectile read( SedectileId id, File file ) throws IOException {
            try( DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)))) ) {
                int version = in.readInt();
                if( version != FILE_VERSION ) {
                    throw new IOException("Unknown sedectile version:" + version + " in:" + file);
                }
                short[] heights = new short[SAMPLES * SAMPLES];
                byte[] biomes = new byte[SAMPLES * SAMPLES];
                for( int i = 0; i < heights.length; i++ ) {
                    heights[i] = in.readShort();
                }
                in.readFully(biomes);
                return new Sedectile(id, heights, biomes);
            }
        }

        public void write( File file ) throws IOException {
            try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) ) {
                out.writeInt(FILE_VERSION);
                for( short h : heights ) {
                    out.writeShort(h);
                }
                out.write(biomes);
            }
        }

        public SedectileId getId() {
            return id;
        }

        /**
         *  Returns the ground height at sample i (x), j (z).
         */
        public int getHeight( int i, int j ) {
            return heights[i * SAMPLES + j];
        }

        public WorldFractal.Biome getBiome( int i, int j ) {
            return WorldFractal.Biome.values()[biomes[i * SAMPLES + j]];
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + id + "]";
        }
    }
}
