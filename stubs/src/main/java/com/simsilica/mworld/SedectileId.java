// Stand-in for com.simsilica.mworld.SedectileId of the unpublished Simsilica mworld library:
// the id of a sedectile, 16x16 tiles (16384x16384 columns).
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Identifies one cell of WorldGrids.SEDECTILE_GRID by its grid coordinates.
 *  Ids are immutable values.
 */
public final class SedectileId {

    static Logger log = LoggerFactory.getLogger(SedectileId.class);

    private final int x;
    private final int y;
    private final int z;

    public SedectileId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SedectileId fromWorld( Vec3d world ) {
        return fromCell(WorldGrids.SEDECTILE_GRID.worldToCell(world));
    }

    public static SedectileId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    public static SedectileId fromWorld( int x, int y, int z ) {
        return fromCell(WorldGrids.SEDECTILE_GRID.worldToCell(x, y, z));
    }

    private static SedectileId fromCell( Vec3i cell ) {
        return new SedectileId(cell.x, cell.y, cell.z);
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
        return WorldGrids.SEDECTILE_GRID.cellToWorld(x, y, z, store);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        SedectileId other = (SedectileId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "SedectileId[" + x + ", " + y + ", " + z + "]";
    }
}
