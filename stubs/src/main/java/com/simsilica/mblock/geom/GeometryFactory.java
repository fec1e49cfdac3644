// Stand-in for com.simsilica.mblock.geom.GeometryFactory of the unpublished Simsilica mblock
// library: turns cell arrays into jME geometry.
package com.simsilica.mblock.geom;

import com.jme3.scene.Node;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;

/**
 *  Builds the geometry of cell arrays.  Geometry is in cell units with
 *  cell (0, 0, 0) spanning 0..1 on each axis; it is attached to the target
 *  node.
 */
public interface GeometryFactory {

    /**
     *  Adds the visible block faces of the cells, lit by the light data.
     *  With smoothLighting the light is blended across each face's corners.
     */
    public void generateBlocks( Node target, CellArray cells, CellData light, boolean smoothLighting );

    /**
     *  Adds the visible faces of the fluid cells: those next to cells that
     *  hold neither fluid nor blocks.
     */
    public void generateFluid( Node target, CellArray fluid, CellArray blocks, CellData light, boolean smoothLighting );
}
