/*
 * stand-in for the game server: the game session service. It shares a GameSession with a
 * connection whose player enters the world with a character; entering the world and what the
 * session does there come with the world view (issue 7) and the in-game screens.
 */
package standin.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a GameSession for a player's avatar.
 */
public class GameSessionHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    private RmiHostedService rmiService;

    public GameSessionHostedService() {
        super(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }
}
