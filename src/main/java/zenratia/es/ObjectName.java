package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The name of an object (an item, a piece of clothing), kept as an id in the entity data's
 * string index.
 */
public class ObjectName implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectName.class);

    private int nameId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    /**
     * Creates the component for the name. A client can only use names the server already has in
     * its string index; the server adds new ones.
     */
    public static ObjectName create( String name, EntityData ed ) {
        StringIndex strings = ed.getStrings();
        int id = strings.getStringId(name, false);
        if( id < 0 ) {
            id = strings.getStringId(name, true);
        }
        return new ObjectName(id);
    }

    public int getNameId() {
        return nameId;
    }

    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[nameId=" + nameId + "]";
    }
}
