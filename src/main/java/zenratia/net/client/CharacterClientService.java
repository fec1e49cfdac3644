/*
 * Runs the client half of the character session: each method fetches the server's CharacterSession
 * through RMI and forwards the call unchanged. Nothing is cached, so calls work once the server
 * has shared the session and fail with IllegalStateException before that.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import zenratia.net.CharacterSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the character session: calls the CharacterSession the
 *  server shares (RMI) once the user has logged in.
 */
public class CharacterClientService extends AbstractClientService implements CharacterSession {

    static Logger log = LoggerFactory.getLogger(CharacterClientService.class);

    private RmiClientService rmiService;

    public CharacterClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        // Only the RMI service is kept here; onInitialize must have run before any call.
        this.rmiService = getService(RmiClientService.class);
    }

    /**
     *  The server shares the session at login, so it is looked up on use.
     */
    protected CharacterSession getDelegate() {
        CharacterSession result = rmiService.getRemoteObject(CharacterSession.class);
        // A null lookup means the session is not shared yet, and the exception reports that.
        if( result == null ) {
            throw new IllegalStateException("No character session, not logged in");
        }
        return result;
    }

    @Override
    public EntityId createCharacter( String name, EntityComponent... components ) {
        // Blocks until the server returns the new character's id.
        return getDelegate().createCharacter(name, components);
    }

    @Override
    public void updateCharacter( EntityId character, EntityComponent... components ) {
        getDelegate().updateCharacter(character, components);
    }

    @Override
    public String getCharacterPreviewShapeId( EntityComponent... components ) {
        return getDelegate().getCharacterPreviewShapeId(components);
    }

    @Override
    public void runCharacterAction( EntityId character, EntityId target, String action, Object... args ) {
        // Like the other methods, this waits for the server, because CharacterSession marks no
        // method asynchronous.
        getDelegate().runCharacterAction(character, target, action, args);
    }
}
