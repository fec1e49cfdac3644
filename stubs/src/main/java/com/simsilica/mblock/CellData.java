// Stand-in for com.simsilica.mblock.CellData of the unpublished Simsilica mblock library:
// read access to cell values by cell coordinates (used for light values when meshing).
package com.simsilica.mblock;

/**
 *  Cell values looked up by cell coordinates.  Coordinates may lie outside
 *  0..size-1 when the data reaches into neighboring cells (see
 *  mworld.base.LightNeighborhood).
 */
public interface CellData {

    public int getCell( int x, int y, int z );
}
