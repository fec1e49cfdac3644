/*
 * Checks that BlocksFileFormat.loadCellArray reads a small test model resource with its sizes and
 * cell types, and that a resource that does not exist raises FileNotFoundException.
 */
package com.simsilica.mblock.io;

import com.simsilica.mblock.CellArray;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class BlocksFileFormatTest {

    @Test
    public void readsPlaceholder() throws Exception {
        // The path names a resource, and the expected model is 3 wide, 2 high and 2 deep.
        CellArray cells = BlocksFileFormat.loadCellArray("Models/Test/step.blocks");
        assertEquals(3, cells.getSizeX());
        assertEquals(2, cells.getSizeY());
        assertEquals(2, cells.getSizeZ());
        // Layer y=0 is full of type 2, layer y=1 has type 1 along x at z=1 only
        assertEquals(2, cells.getCell(0, 0, 0));
        assertEquals(2, cells.getCell(2, 0, 1));
        assertEquals(0, cells.getCell(0, 1, 0));
        assertEquals(1, cells.getCell(0, 1, 1));
        assertEquals(3, cells.getCell(2, 1, 1));
    }

    @Test
    public void missingResource() {
        assertThrows(FileNotFoundException.class, () -> BlocksFileFormat.loadCellArray("Models/Test/none.blocks"));
    }
}
