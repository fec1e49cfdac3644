package zenratia.fabric;

import com.jme3.asset.AssetManager;

import zenratia.fabric.io.SwatchShapeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Readies the swatch shapes as FabricConfig does the fabric types.  A
 *  shape's mask is part of its data, so there are no images to load.
 */
public class ShapeConfig {

    static Logger log = LoggerFactory.getLogger(ShapeConfig.class);

    public static final String FILE = "Data/swatch-shapes.json";

    /**
     *  Fills an empty SwatchShapeIndex from the game's file.
     */
    public static void loadAssets( AssetManager assets ) {
        if( SwatchShapeIndex.getShapes().isEmpty() ) {
            SwatchShapeIndex.initialize(new SwatchShapeData(FabricConfig.readText(assets, FILE)));
        }
    }
}
