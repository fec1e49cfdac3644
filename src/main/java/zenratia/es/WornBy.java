package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The character that is wearing this entity (a piece of clothing).
 */
public class WornBy implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(WornBy.class);

    private EntityId wearerId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public WornBy() {
    }

    public WornBy( EntityId wearerId ) {
        this.wearerId = wearerId;
    }

    /**
     * Matches the entities whose wearer is the given entity.
     */
    public static ComponentFilter<WornBy> filter( EntityId wearerId ) {
        return Filters.fieldEquals(WornBy.class, "wearerId", wearerId);
    }

    public EntityId getWearerId() {
        return wearerId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[wearerId=" + wearerId + "]";
    }
}
