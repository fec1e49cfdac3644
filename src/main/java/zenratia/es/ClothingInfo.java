package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks an entity as a clothing design: the entity the design belongs to (a player, a character
 * or the world entity for the default clothing) and the design's name. The field name "parent"
 * is used by Filters.fieldEquals(ClothingInfo.class, "parent", id).
 */
public class ClothingInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClothingInfo.class);

    private EntityId parent;
    private String name;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public ClothingInfo() {
    }

    public ClothingInfo( EntityId parent, String name ) {
        this.parent = parent;
        this.name = name;
    }

    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[parent=" + parent + ", name=" + name + "]";
    }
}
