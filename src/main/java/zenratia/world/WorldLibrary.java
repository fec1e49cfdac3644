package zenratia.world;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The folder that holds the worlds, one folder each.  A world's folder holds
 *  its info as JSON in WORLD_INFO, its map preview and its data.
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    public static final String WORLD_INFO = "world.json";

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private final File root;
    private final List<WorldInfo> worlds = new ArrayList<>();

    public WorldLibrary( File root ) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /**
     *  Rereads the infos of the worlds in the library's folder, sorted by
     *  folder name.  Folders without a readable info are skipped.
     */
    public void refreshList() {
        worlds.clear();
        File[] dirs = root.listFiles(f -> new File(f, WORLD_INFO).exists());
        if( dirs == null ) {
            return;
        }
        Arrays.sort(dirs);
        for( File dir : dirs ) {
            try {
                worlds.add(loadWorldInfo(dir.getPath()));
            } catch( Exception e ) {
                log.error("Error reading world info in:" + dir, e);
            }
        }
    }

    /**
     *  Returns the worlds found by the last refreshList().
     */
    public Collection<WorldInfo> getWorlds() {
        return worlds;
    }

    /**
     *  Reads the info of the world in the given folder.
     */
    public WorldInfo loadWorldInfo( String worldDir ) throws IOException {
        File file = new File(worldDir, WORLD_INFO);
        WorldInfo result = gson.fromJson(Files.toString(file, Charsets.UTF_8), WorldInfo.class);
        result.setDirectory(new File(worldDir).getAbsolutePath());
        return result;
    }

    /**
     *  Makes a new folder for the named world and stores its new info there.
     *  The folder is named after the world, with a number added when that name
     *  is taken.
     */
    public WorldInfo createWorldInfo( String name, String fractalType, long seed ) {
        String base = name.trim().replaceAll("[^A-Za-z0-9_.\\- ]", "_");
        if( base.isEmpty() || base.startsWith(".") ) {
            base = "world" + base;
        }
        File dir = new File(root, base);
        for( int i = 2; dir.exists(); i++ ) {
            dir = new File(root, base + "-" + i);
        }
        if( !dir.mkdirs() ) {
            throw new UncheckedIOException(new IOException("Cannot create world folder:" + dir));
        }
        WorldInfo result = new WorldInfo(name, fractalType, seed);
        result.setDirectory(dir.getAbsolutePath());
        saveWorldInfo(result);
        log.info("Created world info:" + result);
        return result;
    }

    /**
     *  Writes the info to its world's folder.
     */
    public static void saveWorldInfo( WorldInfo info ) {
        File file = info.getFile(WORLD_INFO);
        try {
            Files.write(gson.toJson(info), file, Charsets.UTF_8);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error writing:" + file, e);
        }
    }
}
