// Stand-in for com.simsilica.mworld.World of the unpublished Simsilica mworld library: the
// world's leaves and tile data, as the server keeps them and the client service fetches them.
package com.simsilica.mworld;

import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  A world: the block, fluid and light data of its leaves and what it
 *  computes for a tile at a resolution (terrain images, trees, point cloud
 *  layers; their form is the implementation's).
 */
public interface World {

    public LeafData getLeaf( LeafId leafId );

    public FluidData getFluid( LeafId leafId );

    public LightData getLight( LeafId leafId );

    public Object getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution );

    public Object getTrees( TileId tileId, Resolution resolution );

    public Object getPointCloudLayer( TileId tileId, Resolution resolution );
}
