// Stand-in for com.simsilica.mblock.ConstantCellData of the unpublished Simsilica mblock library:
// CellData with the same value everywhere.
package com.simsilica.mblock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  CellData that returns the same value for every cell, for example
 *  LightUtils.DIRECT_SUN to light a model fully.
 */
public class ConstantCellData implements CellData {

    static Logger log = LoggerFactory.getLogger(ConstantCellData.class);

    private final int value;

    public ConstantCellData( int value ) {
        this.value = value;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + value + "]";
    }
}
