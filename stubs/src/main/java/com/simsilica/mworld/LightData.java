// Stand-in for com.simsilica.mworld.LightData of the unpublished Simsilica mworld library:
// the light values of one leaf.
package com.simsilica.mworld;

import com.jme3.network.serializing.Serializable;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The light value of each of the 32x32x32 cells of one leaf, in leaf-local
 *  coordinates, packed as mblock.LightUtils describes.
 */
@Serializable
public class LightData {

    static Logger log = LoggerFactory.getLogger(LightData.class);

    private LeafId leafId;
    private CellArray cells;

    /**
     *  For the network serializer.
     */
    protected LightData() {
    }

    public LightData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public CellArray getRawCells() {
        return cells;
    }

    public int getCell( int x, int y, int z ) {
        return cells.getCell(x, y, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + leafId + ", " + cells + "]";
    }
}
