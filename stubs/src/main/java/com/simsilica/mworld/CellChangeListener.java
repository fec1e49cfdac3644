// Stand-in for com.simsilica.mworld.CellChangeListener of the unpublished Simsilica mworld
// library: hears single cell changes in the world.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;

/**
 *  Hears that a block cell of the world changed.
 */
public interface CellChangeListener {

    /**
     *  The cell at the world cell location changed from oldValue to newValue.
     */
    public void cellChanged( Vec3i world, int oldValue, int newValue );
}
