/*
 * stand-in for the game server: the world service on its own channel, the server side of the
 * client's WorldClientService. It shares the world the server keeps with every connection (RMI)
 * and passes the world's leaf changes on to the clients' leaf change listeners.
 */
package standin.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.World;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world the clients see.
 */
public class WorldHostedService extends AbstractHostedService implements LeafChangeListener {

    static Logger log = LoggerFactory.getLogger(WorldHostedService.class);

    private final WorldManager world;
    private final int channel;
    private RmiHostedService rmiService;

    public WorldHostedService( WorldManager world, int channel ) {
        this.world = world;
        this.channel = channel;
    }

    public WorldManager getWorldManager() {
        return world;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        log.info("onInitialize() world:" + world + " channel:" + channel);
        this.rmiService = getService(RmiHostedService.class);
        rmiService.shareGlobal((byte)channel, World.class.getName(), world.getWorld(), World.class);
        world.getWorld().addLeafChangeListener(this);
    }

    @Override
    public void terminate( HostedServiceManager s ) {
        world.getWorld().removeLeafChangeListener(this);
    }

    @Override
    public void leafChanged( LeafChangeEvent event ) {
        for( HostedConnection conn : getServer().getConnections() ) {
            LeafChangeListener l = rmiService.getRmiRegistry(conn).getRemoteObject(LeafChangeListener.class);
            if( l != null ) {
                l.leafChanged(event);
            }
        }
    }
}
