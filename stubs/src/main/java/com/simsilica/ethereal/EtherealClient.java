/*
 * Stands in for com.simsilica.ethereal.EtherealClient of the unpublished Simsilica ethereal
 * networking library: the client service that follows the server's time (and, in the real
 * library, the shared objects around the player).
 */
package com.simsilica.ethereal;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a TimeSource that follows the TimeMessages the server sends: the server's time is the
 * local System.nanoTime() plus the largest offset seen (the sample that came the fastest).
 */
public class EtherealClient extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(EtherealClient.class);

    private final Object objectProtocol;
    private final Grid zoneGrid;
    private final Vec3i zoneRadius;
    private final ServerTimeSource timeSource = new ServerTimeSource();
    private final TimeObserver observer = new TimeObserver();

    /**
     * The object protocol, the zone grid and the zones around the player are kept for the
     * shared objects, which this stand-in does not follow yet.
     */
    public EtherealClient( Object objectProtocol, Grid zoneGrid, Vec3i zoneRadius ) {
        this.objectProtocol = objectProtocol;
        this.zoneGrid = zoneGrid;
        this.zoneRadius = zoneRadius;
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        getClient().addMessageListener(observer, TimeMessage.class);
    }

    @Override
    public void terminate( ClientServiceManager s ) {
        getClient().removeMessageListener(observer, TimeMessage.class);
        super.terminate(s);
    }

    private class TimeObserver implements MessageListener<Client> {
        @Override
        public void messageReceived( Client source, Message m ) {
            timeSource.update(((TimeMessage)m).getTime());
        }
    }

    private static class ServerTimeSource implements TimeSource {
        private volatile long offset;
        private volatile boolean synched;

        public void update( long serverTime ) {
            // A message arrives after it was sent, so the largest offset is the closest
            long sample = serverTime - System.nanoTime();
            if( !synched || sample > offset ) {
                offset = sample;
                synched = true;
            }
        }

        @Override
        public long getTime() {
            return System.nanoTime() + offset;
        }
    }
}
