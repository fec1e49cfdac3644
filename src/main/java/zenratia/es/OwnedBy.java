package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entity (player or avatar) that owns this one, for example a custom map line.
 */
public class OwnedBy implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(OwnedBy.class);

    private EntityId ownerId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public OwnedBy() {
    }

    public OwnedBy( EntityId ownerId ) {
        this.ownerId = ownerId;
    }

    /**
     * Matches the entities whose owner is the given entity.
     */
    public static ComponentFilter<OwnedBy> filter( EntityId ownerId ) {
        return Filters.fieldEquals(OwnedBy.class, "ownerId", ownerId);
    }

    public EntityId getOwnerId() {
        return ownerId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ownerId=" + ownerId + "]";
    }
}
