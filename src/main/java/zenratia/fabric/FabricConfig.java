package zenratia.fabric;

import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import zenratia.fabric.io.FabricTypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Readies the fabric types for painting.  A client that joined a server got
 *  them from it (FabricIndexSetup); a hosted game's server shares this
 *  process, and when it left the index empty the game's own file is used.
 */
public class FabricConfig {

    static Logger log = LoggerFactory.getLogger(FabricConfig.class);

    public static final String FILE = "Data/fabric-types.json";

    /**
     *  Fills an empty FabricTypeIndex from the game's file and loads the
     *  images of every fabric type.
     */
    public static void loadAssets( AssetManager assets ) {
        if( FabricTypeIndex.getTypes().isEmpty() ) {
            FabricTypeIndex.initialize(new FabricTypeData(readText(assets, FILE)));
        }
        for( FabricType type : FabricTypeIndex.getTypes() ) {
            type.initialize(assets);
        }
    }

    static String readText( AssetManager assets, String path ) {
        try( InputStream in = assets.locateAsset(new AssetKey<>(path)).openStream() ) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + path, e);
        }
    }
}
