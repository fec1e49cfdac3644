/*
 * stand-in for the game server: the ethereal host's time, the server side of the client's
 * EtherealClient. It sends the server's time to each new connection and then, from the game
 * loop, to all of them ten times a second. Shared objects come with the world view.
 */
package standin.server;

import com.jme3.network.Filters;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.simsilica.ethereal.TimeMessage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends TimeMessages.
 */
public class TimeHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(TimeHostedService.class);

    private static final long SEND_INTERVAL = 100_000_000L;

    private long lastSend;
    // A connection is sent the time only once it has been added: before that it may not yet
    // have the server's class registrations
    private final Set<HostedConnection> added = ConcurrentHashMap.newKeySet();

    public TimeHostedService() {
        Serializer.registerClass(TimeMessage.class);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        added.add(conn);
        conn.send(new TimeMessage(System.nanoTime()));
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        added.remove(conn);
    }

    /**
     * Called by the game loop; sends the time when it is due.
     */
    public void update() {
        long time = System.nanoTime();
        if( time - lastSend < SEND_INTERVAL ) {
            return;
        }
        lastSend = time;
        getServer().broadcast(Filters.in(added), new TimeMessage(time));
    }
}
