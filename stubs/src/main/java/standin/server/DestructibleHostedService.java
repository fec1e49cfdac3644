/*
 * stand-in for the game server: the destructible service on its own channel. Nothing goes
 * through it before a player is in the world.
 */
package standin.server;

import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The destructible service of the client's DestructibleSessionClientService.
 */
public class DestructibleHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(DestructibleHostedService.class);

    private final int channel;

    public DestructibleHostedService( int channel ) {
        this.channel = channel;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        log.info("onInitialize() channel:" + channel);
    }
}
