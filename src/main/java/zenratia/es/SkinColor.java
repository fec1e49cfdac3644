package zenratia.es;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The skin color of a character.
 */
public class SkinColor implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(SkinColor.class);

    // Kept as plain floats so that SqlEntityData and the network serializer store them directly,
    // and so the caller's ColorRGBA can change afterwards without changing the component.
    private float r;
    private float g;
    private float b;
    private float a;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public SkinColor() {
    }

    public SkinColor( ColorRGBA color ) {
        this.r = color.r;
        this.g = color.g;
        this.b = color.b;
        this.a = color.a;
    }

    /**
     * Returns a new ColorRGBA holding the color.
     */
    public ColorRGBA getColor() {
        return new ColorRGBA(r, g, b, a);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[color=" + getColor() + "]";
    }
}
