package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The seed a world was generated from, kept on the world entity.
 */
public class WorldSeed implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(WorldSeed.class);

    private long seed;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public WorldSeed() {
    }

    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seed=" + seed + "]";
    }
}
