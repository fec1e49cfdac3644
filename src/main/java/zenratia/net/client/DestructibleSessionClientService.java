package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the destructible session on its own channel.  Nothing
 *  goes through it before the player is in the world.
 */
public class DestructibleSessionClientService extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(DestructibleSessionClientService.class);

    private final int channel;

    public DestructibleSessionClientService( int channel ) {
        this.channel = channel;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("onInitialize() channel:" + channel);
    }
}
