package zenratia.net;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 * Character management for the logged-in user: create, update and preview characters and run
 * character actions such as wearing and removing clothes. The client finds it by this interface
 * through RMI.
 */
public interface CharacterSession {

    public EntityId createCharacter( String name, EntityComponent... components );

    public void updateCharacter( EntityId character, EntityComponent... components );

    public String getCharacterPreviewShapeId( EntityComponent... components );

    public void runCharacterAction( EntityId character, EntityId target, String action, Object... args );
}
