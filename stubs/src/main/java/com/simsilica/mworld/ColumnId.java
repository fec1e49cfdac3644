// Stand-in for com.simsilica.mworld.ColumnId of the unpublished Simsilica mworld library:
// the id of a one cell wide column of the world.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Identifies one cell of WorldGrids.COLUMN_GRID by its grid coordinates.
 *  Ids are immutable values.
 */
public final class ColumnId {

    static Logger log = LoggerFactory.getLogger(ColumnId.class);

    private final int x;
    private final int y;
    private final int z;

    public ColumnId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ColumnId fromWorld( Vec3d world ) {
        return fromCell(WorldGrids.COLUMN_GRID.worldToCell(world));
    }

    public static ColumnId fromWorld( Vec3i world ) {
        return fromWorld(world.x, world.y, world.z);
    }

    public static ColumnId fromWorld( int x, int y, int z ) {
        return fromCell(WorldGrids.COLUMN_GRID.worldToCell(x, y, z));
    }

    private static ColumnId fromCell( Vec3i cell ) {
        return new ColumnId(cell.x, cell.y, cell.z);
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
        return WorldGrids.COLUMN_GRID.cellToWorld(x, y, z, store);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ColumnId other = (ColumnId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "ColumnId[" + x + ", " + y + ", " + z + "]";
    }
}
