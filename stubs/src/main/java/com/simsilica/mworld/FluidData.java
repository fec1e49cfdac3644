// Stand-in for com.simsilica.mworld.FluidData of the unpublished Simsilica mworld library:
// the fluid cells of one leaf.
package com.simsilica.mworld;

import com.jme3.network.serializing.Serializable;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The 32x32x32 fluid cells of one leaf, in leaf-local coordinates; 0 is no
 *  fluid, other values are the fluid's block type.
 */
@Serializable
public class FluidData {

    static Logger log = LoggerFactory.getLogger(FluidData.class);

    private LeafId leafId;
    private CellArray cells;

    /**
     *  For the network serializer.
     */
    protected FluidData() {
    }

    public FluidData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public CellArray getRawCells() {
        return cells;
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + leafId + ", " + cells + "]";
    }
}
