package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class MapEntity implements com.simsilica.es.Entity {

    static Logger log = LoggerFactory.getLogger(MapEntity.class);

    public MapEntity() {
    }

    public MapEntity(Entity arg0) {
    }

    public <T extends EntityComponent> T get(Class<T> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityComponent[] getComponents() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityId getId() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean isComplete() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void set(EntityComponent arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setId(EntityId arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
