package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How much game time a world has run since it was created, in nanoseconds of simulation time
 * (the unit of SiO2's SimTime), kept on the world entity.
 */
public class WorldAge implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(WorldAge.class);

    private long time;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public WorldAge() {
    }

    public WorldAge( long time ) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[time=" + time + "]";
    }
}
