// Stand-in for com.simsilica.mworld.LeafData of the unpublished Simsilica mworld library:
// the block cells of one leaf.
package com.simsilica.mworld;

import com.jme3.network.serializing.Serializable;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The 32x32x32 block cells of one leaf, in leaf-local coordinates; 0 is an
 *  empty cell, other values are block types.  Readers that need a stable
 *  view of the cells synchronize on the leaf data.
 */
@Serializable
public class LeafData {

    static Logger log = LoggerFactory.getLogger(LeafData.class);

    private LeafId leafId;
    private CellArray cells;

    /**
     *  For the network serializer.
     */
    protected LeafData() {
    }

    public LeafData( LeafId leafId, CellArray cells ) {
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
