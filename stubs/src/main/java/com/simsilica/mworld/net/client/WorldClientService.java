/*
 * Stands in for com.simsilica.mworld.net.client.WorldClientService of the unpublished Simsilica
 * world library: the client service that is the client's World and fetches leaves from the
 * server's world (shared through RMI on the service's channel).
 */
package com.simsilica.mworld.net.client;

import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's view of the server's world, on its own channel.  Leaf, fluid
 * and light data are fetched from the server when asked for (blocking: call
 * from worker threads) and the most recently used are kept; a leaf change
 * from the server drops the leaf's data and tells the leaf change listeners.
 */
public class WorldClientService extends com.jme3.network.service.AbstractClientService implements World {

    static Logger log = LoggerFactory.getLogger(WorldClientService.class);

    private static final int CACHE_SIZE = 1024;

    private final int channel;
    private RmiClientService rmiService;
    private volatile boolean stopped;
    private final Set<Thread> waiting = ConcurrentHashMap.newKeySet();
    private final Map<LeafId, LeafData> leaves = cache();
    private final Map<LeafId, FluidData> fluids = cache();
    private final Map<LeafId, LightData> lights = cache();
    private final List<LeafChangeListener> leafListeners = new CopyOnWriteArrayList<>();
    private final List<CellChangeListener> cellListeners = new CopyOnWriteArrayList<>();

    public WorldClientService( int channel ) {
        this.channel = channel;
    }

    private static <T> Map<LeafId, T> cache() {
        return Collections.synchronizedMap(new LinkedHashMap<LeafId, T>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry( Map.Entry<LeafId, T> eldest ) {
                return size() > CACHE_SIZE;
            }
        });
    }

    public void addCellChangeListener( CellChangeListener l ) {
        cellListeners.add(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        cellListeners.remove(l);
    }

    public void addLeafChangeListener( LeafChangeListener l ) {
        leafListeners.add(l);
    }

    public void removeLeafChangeListener( LeafChangeListener l ) {
        leafListeners.remove(l);
    }

    @Override
    public LeafData getLeaf( LeafId leafId ) {
        return fetch(leaves, leafId, id -> getRemote().getLeaf(id));
    }

    @Override
    public FluidData getFluid( LeafId leafId ) {
        return fetch(fluids, leafId, id -> getRemote().getFluid(id));
    }

    @Override
    public LightData getLight( LeafId leafId ) {
        return fetch(lights, leafId, id -> getRemote().getLight(id));
    }

    /**
     *  Returns the leaf's light if it is kept here, else null.
     */
    public LightData getLightIfPresent( LeafId leafId ) {
        return lights.get(leafId);
    }

    protected <T> T fetch( Map<LeafId, T> cache, LeafId id, Function<LeafId, T> remote ) {
        T result = cache.get(id);
        if( result == null ) {
            waiting.add(Thread.currentThread());
            try {
                if( stopped ) {
                    // Jobs still queued from a closed connection end here instead of waiting on it
                    throw new IllegalStateException("The world service has stopped");
                }
                result = remote.apply(id);
            } finally {
                waiting.remove(Thread.currentThread());
                if( stopped ) {
                    // The worker goes on with other jobs
                    Thread.interrupted();
                }
            }
            if( result != null ) {
                cache.put(id, result);
            }
        }
        return result;
    }

    protected World getRemote() {
        World result = rmiService.getRemoteObject(World.class);
        if( result == null ) {
            throw new IllegalStateException("The server shares no world");
        }
        return result;
    }

    @Override
    protected void onInitialize( com.jme3.network.service.ClientServiceManager s ) {
        log.info("onInitialize() channel:" + channel);
        this.rmiService = getService(RmiClientService.class);
        rmiService.share((byte)channel, (LeafChangeListener)this::leafChanged, LeafChangeListener.class);
    }

    @Override
    public void stop() {
        stopped = true;
        // A call the server got after the connection closed is never answered, and the
        // RPC layer does not wake its waiters: they are interrupted instead
        for( Thread t : waiting ) {
            t.interrupt();
        }
    }

    protected void leafChanged( LeafChangeEvent event ) {
        LeafId id = event.getLeafId();
        leaves.remove(id);
        fluids.remove(id);
        lights.remove(id);
        for( LeafChangeListener l : leafListeners ) {
            l.leafChanged(event);
        }
    }

    @Override
    public Object getPointCloudLayer( TileId tileId, Resolution resolution ) {
        return getRemote().getPointCloudLayer(tileId, resolution);
    }

    @Override
    public Object getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        return getRemote().getTerrainImage(tileId, type, resolution);
    }

    @Override
    public Object getTrees( TileId tileId, Resolution resolution ) {
        return getRemote().getTrees(tileId, resolution);
    }
}
