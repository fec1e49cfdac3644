package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The race type of a character (a RaceType name), kept as an id in the entity data's string
 * index.
 */
public class Race implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(Race.class);

    private int typeId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public Race() {
    }

    public Race( int typeId ) {
        this.typeId = typeId;
    }

    /**
     * Creates the component for the race type name. A client can only use names the server
     * already has in its string index; the server adds new ones.
     */
    public static Race create( String typeName, EntityData ed ) {
        StringIndex strings = ed.getStrings();
        int id = strings.getStringId(typeName, false);
        if( id < 0 ) {
            id = strings.getStringId(typeName, true);
        }
        return new Race(id);
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[typeId=" + typeId + "]";
    }
}
