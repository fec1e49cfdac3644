package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Describes a world: its name, fractal type, seed, creation date, the DB
 *  versions it was saved with and its spawn point.  A world's info is kept as
 *  JSON in its folder (WorldLibrary reads and writes it).
 */
public class WorldInfo {

    static Logger log = LoggerFactory.getLogger(WorldInfo.class);

    private String name;
    private String fractalType;
    private long seed;
    private long created;
    private Map<String, Integer> worldDbVersions;
    private Vec3d spawnPoint;

    private transient String directory;
    private transient BufferedImage preview;

    public WorldInfo( String name, String fractalType, long seed ) {
        this.name = name;
        this.fractalType = fractalType;
        this.seed = seed;
        this.created = System.currentTimeMillis();
        this.worldDbVersions = GameConstants.WORLD_DB_VERSIONS;
    }

    public String getName() {
        return name;
    }

    public String getFractalName() {
        return fractalType;
    }

    public long getSeed() {
        return seed;
    }

    public Date getCreatedDate() {
        return new Date(created);
    }

    public Map<String, Integer> getWorldDbVersions() {
        return worldDbVersions;
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        this.spawnPoint = spawnPoint;
    }

    /**
     *  Returns the spawn point chosen when the world was created, or null
     *  before then.
     */
    public Vec3d getSpawnPoint() {
        return spawnPoint;
    }

    protected void setDirectory( String directory ) {
        this.directory = directory;
    }

    /**
     *  Returns the path of the world's folder, or null for an info that
     *  belongs to no folder (a preview's).
     */
    public String getDirectory() {
        return directory;
    }

    /**
     *  Returns the named file in the world's folder.
     */
    public File getFile( String fileName ) {
        return new File(directory, fileName);
    }

    protected void setPreview( BufferedImage preview ) {
        this.preview = preview;
    }

    /**
     *  Returns the world's map preview: the one set last, else the stored
     *  image file, else one rendered from the world's fractal.  A rendered
     *  preview is not stored: the file stays missing until
     *  WorldManager.resetWorldPreviewImage() writes it.
     */
    public BufferedImage getPreview() {
        if( preview != null ) {
            return preview;
        }
        File file = getFile(GameConstants.MAP_PREVIEW_IMAGE);
        if( file.exists() ) {
            try {
                preview = ImageIO.read(file);
                return preview;
            } catch( IOException e ) {
                log.error("Error reading:" + file, e);
            }
        }
        preview = WorldUtils.createMapImage(this);
        return preview;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name:" + name + ", fractal:" + fractalType
                + ", seed:" + seed + ", directory:" + directory + "]";
    }
}
