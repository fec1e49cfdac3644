// Stand-in for com.simsilica.mworld.WorldGrids of the unpublished Simsilica mworld library:
// the grids that divide the world into leaves, columns, tiles and sedectiles.
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The world's grids.  Cells are 1 unit; a leaf is 32x32x32 cells, a column
 *  is one cell wide, a tile is 1024x1024 columns and a sedectile is 16x16 tiles.
 *  Columns, tiles and sedectiles span the whole height (0 y spacing).
 */
public class WorldGrids {

    static Logger log = LoggerFactory.getLogger(WorldGrids.class);

    public static final int LEAF_SIZE = 32;
    public static final int TILE_SIZE = 1024;
    public static final int SEDECTILE_SIZE = TILE_SIZE * 16;

    public static final Grid LEAF_GRID = new Grid(LEAF_SIZE, LEAF_SIZE, LEAF_SIZE);
    public static final Grid COLUMN_GRID = new Grid(1, 0, 1);
    public static final Grid TILE_GRID = new Grid(TILE_SIZE, 0, TILE_SIZE);
    public static final Grid SEDECTILE_GRID = new Grid(SEDECTILE_SIZE, 0, SEDECTILE_SIZE);
}
