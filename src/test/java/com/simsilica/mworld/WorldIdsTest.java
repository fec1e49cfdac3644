/*
 * Checks the world id types: fromWorld snaps a position down to the origin of its leaf, column,
 * tile or sedectile cell, floors negative coordinates, and gives equal, equally hashed ids for
 * positions in the same cell.
 */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The world ids and their sizes: leaf 32, column 1, tile 1024, sedectile 16384.
 */
public class WorldIdsTest {

    @Test
    public void idsCoverTheirSizes() {
        // Leaf size 32: x -1 floors to -32, y 31 to 0, and z 63 to 32.
        assertEquals(new Vec3i(-32, 0, 32), LeafId.fromWorld(-1, 31, 63).getWorld(null));
        assertEquals(new Vec3i(0, 32, 0), LeafId.fromWorld(new Vec3d(0.5, 32, 31.9)).getWorld(null));
        // A column has size 1 and ignores height, so y 70 becomes 0, x -0.5 floors to -1, and z
        // 2.9 to 2.
        assertEquals(new Vec3i(-1, 0, 2), ColumnId.fromWorld(new Vec3d(-0.5, 70, 2.9)).getWorld(null));
        // Tile size 1024: -1 floors to -1024, 2047 to 1024, and y is dropped.
        assertEquals(new Vec3i(-1024, 0, 1024), TileId.fromWorld(new Vec3i(-1, 500, 2047)).getWorld(null));
        // Sedectile size 16384: -0.1 floors to -16384, and 16384 starts the next cell, while 16383
        // below stays in cell 0.
        assertEquals(new Vec3i(-16384, 0, 16384), SedectileId.fromWorld(new Vec3d(-0.1, 64, 16384)).getWorld(null));
        assertEquals(new Vec3i(0, 0, 0), SedectileId.fromWorld(new Vec3i(16383, 0, 0)).getWorld(null));
        assertEquals(32, WorldGrids.LEAF_GRID.getSpacing().x);
        assertEquals(16 * 1024, WorldGrids.SEDECTILE_SIZE);
    }

    @Test
    public void idsAreValues() {
        Set<Object> ids = new HashSet<>();
        assertTrue(ids.add(SedectileId.fromWorld(new Vec3i(1, 2, 3))));
        assertFalse(ids.add(SedectileId.fromWorld(new Vec3d(100, 50, 200))));
        assertTrue(ids.add(TileId.fromWorld(new Vec3i(1, 2, 3))));
        assertFalse(ids.add(TileId.fromWorld(new Vec3i(1000, 0, 5))));
        assertTrue(ids.add(LeafId.fromWorld(1, 2, 3)));
        assertFalse(ids.add(LeafId.fromWorld(new Vec3d(31, 31, 31))));
        // toString shows cell coordinates and not world ones: z -5 lies in sedectile cell -1.
        assertEquals("SedectileId[0, 0, -1]", SedectileId.fromWorld(new Vec3i(5, 0, -5)).toString());

        Vec3i store = new Vec3i();
        // Given a store, getWorld fills it and returns that same vector.
        assertSame(store, LeafId.fromWorld(40, 40, 40).getWorld(store));
    }

    @Test
    public void tileIdsPackXAndZ() {
        // The tile id holds cell x in the upper 32 bits and cell z in the lower: 3072 / 1024 = 3
        // and 5120 / 1024 = 5.
        assertEquals((3L << 32) | 5, TileId.fromWorld(new Vec3i(3 * 1024, 0, 5 * 1024)).getId());
        // Cell x -1 and cell z -1 must give different ids.
        assertNotEquals(TileId.fromWorld(new Vec3i(-1024, 0, 0)).getId(), TileId.fromWorld(new Vec3i(0, 0, -1024)).getId());
    }
}
