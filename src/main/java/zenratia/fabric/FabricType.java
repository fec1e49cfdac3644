package zenratia.fabric;

import com.jme3.asset.AssetManager;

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

    @Override
    public String toString() {
        return variation + " " + name;
    }
}
