package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An entity kept in a map of components by type: the character being
 *  edited.  Its id is null until the character is stored.
 */
public class MapEntity implements Entity {

    static Logger log = LoggerFactory.getLogger(MapEntity.class);

    private EntityId id;
    private final Map<Class<?>, EntityComponent> components = new LinkedHashMap<>();

    public MapEntity() {
    }

    /**
     *  Starts from the id and components of the entity.
     */
    public MapEntity( Entity entity ) {
        this.id = entity.getId();
        for( EntityComponent c : entity.getComponents() ) {
            if( c != null ) {
                set(c);
            }
        }
    }

    @Override
    public EntityId getId() {
        return id;
    }

    public void setId( EntityId id ) {
        this.id = id;
    }

    @Override
    public <T extends EntityComponent> T get( Class<T> type ) {
        return type.cast(components.get(type));
    }

    @Override
    public void set( EntityComponent c ) {
        components.put(c.getClass(), c);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public EntityComponent[] getComponents() {
        return components.values().toArray(new EntityComponent[0]);
    }

    @Override
    public String toString() {
        return "MapEntity[" + id + ", " + components.values() + "]";
    }
}
