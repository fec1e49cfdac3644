/*
 * stand-in for the game server: the character service. For a logged-in user it shares a
 * CharacterSession; creating, updating, previewing and acting on characters come with the lobby
 * (issue 5).
 */
package standin.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import zenratia.net.CharacterSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a CharacterSession when the account service logs a user in.
 */
public class CharacterHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(CharacterHostedService.class);

    private RmiHostedService rmiService;

    public CharacterHostedService() {
        super(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        rmiService.getRmiRegistry(conn).share(new CharacterSessionImpl(conn), CharacterSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }

    private static class CharacterSessionImpl implements CharacterSession {
        private final HostedConnection conn;

        public CharacterSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        @Override
        public EntityId createCharacter( String name, EntityComponent... components ) {
            throw new UnsupportedOperationException("not yet joined");
        }

        @Override
        public void updateCharacter( EntityId character, EntityComponent... components ) {
            throw new UnsupportedOperationException("not yet joined");
        }

        @Override
        public String getCharacterPreviewShapeId( EntityComponent... components ) {
            throw new UnsupportedOperationException("not yet joined");
        }

        @Override
        public void runCharacterAction( EntityId character, EntityId target, String action, Object... args ) {
            throw new UnsupportedOperationException("not yet joined");
        }
    }
}
