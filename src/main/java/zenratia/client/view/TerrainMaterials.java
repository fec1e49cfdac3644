/*
 * Supplies material factories for the distant world views: each factory is a Supplier whose every
 * get builds a new unshaded material with a fixed name and a solid color, so no two calls return
 * the same instance.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The material factories of the distant world views (terrain, far terrain,
 *  tree billboards, point clouds).  Each call of a factory creates a new
 *  plain unshaded material.
 */
public class TerrainMaterials {

    static Logger log = LoggerFactory.getLogger(TerrainMaterials.class);

    /**
     * app.getAssetManager() is read each time get runs, not when the supplier is created.
     */
    public static Supplier<Material> terrainMaterial( Application app ) {
        return () -> unshaded(app.getAssetManager(), "terrain", new ColorRGBA(0.4f, 0.55f, 0.3f, 1));
    }

    public static Supplier<Material> farTerrainMaterial( Application app ) {
        return () -> unshaded(app.getAssetManager(), "far-terrain", new ColorRGBA(0.45f, 0.55f, 0.4f, 1));
    }

    public static Supplier<Material> treeBillboardMaterial( Application app ) {
        return () -> unshaded(app.getAssetManager(), "tree-billboard", new ColorRGBA(0.2f, 0.4f, 0.2f, 1));
    }

    public static Supplier<Material> pointCloudMaterial( Application app ) {
        return () -> unshaded(app.getAssetManager(), "point-cloud", new ColorRGBA(0.6f, 0.6f, 0.6f, 1));
    }

    /**
     * Builds on jME's stock Unshaded definition, so no lighting applies and the Color parameter
     * sets the material's whole look.
     */
    protected static Material unshaded( AssetManager assets, String name, ColorRGBA color ) {
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setName(name);
        mat.setColor("Color", color);
        return mat;
    }
}
