package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A fabric: its name and variation and the paint of its diffuse and
 *  specular maps; a map it lacks leaves what is under it.
 */
public class FabricType {

    static Logger log = LoggerFactory.getLogger(FabricType.class);

    String name;
    String variation;
    FabricTexture diffuse;
    FabricTexture specular;

    public FabricType( String name, String variation ) {
        this.name = name;
        this.variation = variation;
    }

    public FabricType diffuse( FabricTexture diffuse ) {
        this.diffuse = diffuse;
        return this;
    }

    public FabricType specular( FabricTexture specular ) {
        this.specular = specular;
        return this;
    }

    /**
     *  Loads the images of its textures.
     */
    public void initialize( AssetManager assets ) {
        if( diffuse != null ) {
            diffuse.initialize(assets);
        }
        if( specular != null ) {
            specular.initialize(assets);
        }
    }

    /**
     *  The paint at the middle of its diffuse map, the fabric's look at a
     *  glance (model previews); null when it has no diffuse map.
     */
    public ColorRGBA getColor() {
        if( diffuse == null ) {
            return null;
        }
        ColorRGBA result = new ColorRGBA();
        diffuse.sample(0.5f, 0.5f, result);
        return result;
    }

    @Override
    public String toString() {
        return variation + " " + name;
    }
}
