package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.es.StringIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type of an object, for example "PlayerCharacter", kept as an id in the entity data's
 * string index.
 */
public class ObjectTypeInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectTypeInfo.class);

    private int typeId;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public ObjectTypeInfo() {
    }

    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    /**
     * Creates the component for the type name. A client can only use names the server already
     * has in its string index; the server adds new ones.
     */
    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        StringIndex strings = ed.getStrings();
        int id = strings.getStringId(typeName, false);
        if( id < 0 ) {
            id = strings.getStringId(typeName, true);
        }
        return new ObjectTypeInfo(id);
    }

    /**
     * Matches the objects of the named type. A type name the string index does not know yet
     * matches nothing.
     */
    public static ComponentFilter<ObjectTypeInfo> typeFilter( String typeName, EntityData ed ) {
        return Filters.fieldEquals(ObjectTypeInfo.class, "typeId", ed.getStrings().getStringId(typeName, false));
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
