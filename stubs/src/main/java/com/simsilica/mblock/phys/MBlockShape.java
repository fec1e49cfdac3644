// Stand-in for com.simsilica.mblock.phys.MBlockShape of the unpublished Simsilica mblock library:
// the physical shape of an object made of cells.
package com.simsilica.mblock.phys;

import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A named shape: the cells it is made of (null for shapes that are not
 *  made of cells, such as rigs) and the size of one cell in world units.
 */
public class MBlockShape {

    static Logger log = LoggerFactory.getLogger(MBlockShape.class);

    private final String name;
    private final CellArray cells;
    private final double scale;

    public MBlockShape( String name, CellArray cells, double scale ) {
        this.name = name;
        this.cells = cells;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public CellArray getCells() {
        return cells;
    }

    public double getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", cells:" + cells + ", scale:" + scale + "]";
    }
}
