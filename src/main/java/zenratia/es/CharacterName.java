package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The full name of a character, shown for an avatar that has no Name.
 */
public class CharacterName implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(CharacterName.class);

    private String fullName;

    /**
     * For SqlEntityData, which creates components through a public no-arg constructor.
     */
    public CharacterName() {
    }

    public CharacterName( String fullName ) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[fullName=" + fullName + "]";
    }
}
