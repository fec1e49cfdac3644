package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.image.ImageRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The paint of one map of a fabric: an image (loaded by initialize), a
 *  solid colour, or an image tinted by a colour.
 */
public class FabricTexture {

    static Logger log = LoggerFactory.getLogger(FabricTexture.class);

    private String image;
    private ColorRGBA color;
    private transient Image source;
    private transient ImageRaster raster;

    public FabricTexture( ColorRGBA color ) {
        this(null, color);
    }

    public FabricTexture( String image ) {
        this(image, null);
    }

    public FabricTexture( String image, ColorRGBA color ) {
        this.image = image;
        this.color = color;
    }

    void initialize( AssetManager assets ) {
        if( image != null ) {
            source = assets.loadTexture(image).getImage();
            raster = ImageRaster.create(source);
        }
    }

    /**
     *  Sets store to the paint at u, v (0 to 1, from the bottom left).
     *  Reading moves the position of the image's buffer, which every texture
     *  loaded from the same path shares, so reads hold the image's lock.
     */
    void sample( float u, float v, ColorRGBA store ) {
        if( image == null ) {
            store.set(color);
            return;
        }
        synchronized( source ) {
            raster.getPixel((int)(u * raster.getWidth()), (int)(v * raster.getHeight()), store);
        }
        if( color != null ) {
            store.set(store.mult(color));
        }
    }
}
