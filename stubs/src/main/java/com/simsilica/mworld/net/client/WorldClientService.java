/*
 * Stands in for com.simsilica.mworld.net.client.WorldClientService of the unpublished Simsilica
 * world library: the client service that is the client's World and fetches leaves from the
 * server's world. Connecting needs only the service; fetching leaves is issue 7's.
 */
package com.simsilica.mworld.net.client;

import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's view of the server's world, on its own channel.
 */
public class WorldClientService extends com.jme3.network.service.AbstractClientService implements com.simsilica.mworld.World {

    static Logger log = LoggerFactory.getLogger(WorldClientService.class);

    private final int channel;

    public WorldClientService( int channel ) {
        this.channel = channel;
    }

    public void addCellChangeListener(CellChangeListener arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void addLeafChangeListener(LeafChangeListener arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public FluidData getFluid(LeafId arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public LeafData getLeaf(LeafId arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public LightData getLight(LeafId arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public LightData getLightIfPresent(LeafId arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void removeCellChangeListener(CellChangeListener arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void removeLeafChangeListener(LeafChangeListener arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    protected void onInitialize(com.jme3.network.service.ClientServiceManager s) {
        log.info("onInitialize() channel:" + channel);
    }

    @Override
    public Object getPointCloudLayer(TileId arg0, com.simsilica.mworld.tile.Resolution arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public Object getTerrainImage(TileId arg0, TerrainImageType arg1, com.simsilica.mworld.tile.Resolution arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public Object getTrees(TileId arg0, com.simsilica.mworld.tile.Resolution arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
