// Stand-in for com.simsilica.mworld.TileId of the unpublished Simsilica mworld library:
// the id of a 1024x1024 column tile.
package com.simsilica.mworld;

import com.jme3.network.serializing.Serializable;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Identifies one cell of WorldGrids.TILE_GRID by its grid coordinates.
 *  Ids are immutable values.
 */
@Serializable
public final class TileId {

    static Logger log = LoggerFactory.getLogger(TileId.class);

    private int x;
    private int y;
    private int z;

    /**
     *  For the network serializer.
     */
    private TileId() {
    }

    public TileId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static TileId fromWorld( Vec3d world ) {
        return fromCell(WorldGrids.TILE_GRID.worldToCell(world));
    }

    public static TileId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    public static TileId fromWorld( int x, int y, int z ) {
        return fromCell(WorldGrids.TILE_GRID.worldToCell(x, y, z));
    }

    private static TileId fromCell( Vec3i cell ) {
        return new TileId(cell.x, cell.y, cell.z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     *  Returns the world location of this id's low corner, in store if
     *  store is not null.
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return WorldGrids.TILE_GRID.cellToWorld(x, y, z, store);
    }

    /**
     *  A single long for this tile: x in the high 32 bits, z in the low 32.
     */
    public long getId() {
        return ((long)x << 32) | (z & 0xffffffffL);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        TileId other = (TileId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + y + ", " + z + "]";
    }
}
