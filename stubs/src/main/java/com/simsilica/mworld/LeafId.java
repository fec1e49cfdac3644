// Stand-in for com.simsilica.mworld.LeafId of the unpublished Simsilica mworld library:
// the id of a 32x32x32 cell leaf.
package com.simsilica.mworld;

import com.jme3.network.serializing.Serializable;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Identifies one cell of WorldGrids.LEAF_GRID by its grid coordinates.
 *  Ids are immutable values.
 */
@Serializable
public final class LeafId {

    static Logger log = LoggerFactory.getLogger(LeafId.class);

    private int x;
    private int y;
    private int z;

    /**
     *  For the network serializer.
     */
    private LeafId() {
    }

    public LeafId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static LeafId fromWorld( Vec3d world ) {
        return fromCell(WorldGrids.LEAF_GRID.worldToCell(world));
    }

    public static LeafId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    public static LeafId fromWorld( int x, int y, int z ) {
        return fromCell(WorldGrids.LEAF_GRID.worldToCell(x, y, z));
    }

    private static LeafId fromCell( Vec3i cell ) {
        return new LeafId(cell.x, cell.y, cell.z);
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
        return WorldGrids.LEAF_GRID.cellToWorld(x, y, z, store);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        LeafId other = (LeafId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "LeafId[" + x + ", " + y + ", " + z + "]";
    }
}
