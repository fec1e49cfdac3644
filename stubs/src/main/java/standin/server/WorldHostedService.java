/*
 * stand-in for the game server: the world service on its own channel, the server side of the
 * client's WorldClientService. Serving leaves from the world comes with the world view (issue 7).
 */
package standin.server;

import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world the clients see.
 */
public class WorldHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(WorldHostedService.class);

    private final WorldManager world;
    private final int channel;

    public WorldHostedService( WorldManager world, int channel ) {
        this.world = world;
        this.channel = channel;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        log.info("onInitialize() world:" + world + " channel:" + channel);
    }
}
