/*
 * Keeps the ClothingAccumulator swatch stacks in one CellArray, with each stack's values packed
 * from z = 0 up and 0 marking an empty layer. Each stack operation first finds the stack's height
 * with getLayer, which counts non-zero layers from the bottom. It then writes or clears at the
 * top, or shifts the layers to work at the bottom, so the packing holds after every call. getCells
 * hands out the live array, so changes made here, including clear, show through to whoever holds
 * it.
 */
package zenratia.fabric;

import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the swatch stacks in a cell array: x, y is the stack's place and z
 *  its layer, the layers packed from z = 0 up.
 */
public class DefaultClothingAccumulator implements ClothingAccumulator {

    static Logger log = LoggerFactory.getLogger(DefaultClothingAccumulator.class);

    private final int sizeX;
    private final int sizeY;
    private final int slots;
    private final CellArray cells;

    public DefaultClothingAccumulator( int sizeX, int sizeY, int slots ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.slots = slots;
        this.cells = new CellArray(sizeX, sizeY, slots);
    }

    /**
     *  Adds the layers of every stack of the cells on top of the stacks here.
     */
    public void addCells( CellArray source ) {
        for( int x = 0; x < sizeX; x++ ) {
            for( int y = 0; y < sizeY; y++ ) {
                // Reads the source stack only up to its first empty layer, using this
                // accumulator's sizes. A value that meets a full stack here is dropped, since
                // addValue then returns 0: with slots 2, source [a, b] onto [c] gives [c, a] and
                // drops b.
                for( int z = 0; z < source.getSizeZ() && source.getCell(x, y, z) != 0; z++ ) {
                    addValue(x, y, source.getCell(x, y, z));
                }
            }
        }
    }

    /**
     *  Empties the cells in place: whoever holds getCells() sees it.
     */
    public void clear() {
        for( int x = 0; x < sizeX; x++ ) {
            for( int y = 0; y < sizeY; y++ ) {
                for( int z = 0; z < slots; z++ ) {
                    cells.setCell(x, y, z, 0);
                }
            }
        }
    }

    /**
     *  The accumulated cells themselves, not a copy.
     */
    public CellArray getCells() {
        return cells;
    }

    public boolean isClear() {
        return cells.isEmpty();
    }

    @Override
    public int getSizeX() {
        return sizeX;
    }

    @Override
    public int getSizeY() {
        return sizeY;
    }

    @Override
    public int getLayer( int x, int y ) {
        int layer = 0;
        // Stops at the first 0, so a stack of 3 with slots 4 gives 3, and a full stack gives slots
        // without reading past the array.
        while( layer < slots && cells.getCell(x, y, layer) != 0 ) {
            layer++;
        }
        return layer;
    }

    @Override
    public int getValue( int x, int y, int layer ) {
        return cells.getCell(x, y, layer);
    }

    @Override
    public int getTopValue( int x, int y ) {
        int layer = getLayer(x, y);
        return layer == 0 ? 0 : cells.getCell(x, y, layer - 1);
    }

    @Override
    public int addValue( int x, int y, int value ) {
        int layer = getLayer(x, y);
        if( layer == slots ) {
            return 0;
        }
        cells.setCell(x, y, layer, value);
        return value;
    }

    @Override
    public int insertValue( int x, int y, int value ) {
        int layer = getLayer(x, y);
        if( layer == slots ) {
            return 0;
        }
        // Copies each layer up one, working from the top down so that no layer is overwritten
        // before it is copied: [a, b] becomes [v, a, b].
        for( int z = layer; z > 0; z-- ) {
            cells.setCell(x, y, z, cells.getCell(x, y, z - 1));
        }
        cells.setCell(x, y, 0, value);
        return value;
    }

    @Override
    public int removeSwatch( int x, int y ) {
        int layer = getLayer(x, y);
        if( layer == 0 ) {
            return 0;
        }
        int value = cells.getCell(x, y, layer - 1);
        // Clearing only the old top keeps the layers below it packed.
        cells.setCell(x, y, layer - 1, 0);
        return value;
    }

    @Override
    public int deleteValue( int x, int y ) {
        int layer = getLayer(x, y);
        if( layer == 0 ) {
            return 0;
        }
        int value = cells.getCell(x, y, 0);
        // Moves each layer down one, then clears the old top to keep the stack packed: [a, b, c]
        // returns a and leaves [b, c].
        for( int z = 1; z < layer; z++ ) {
            cells.setCell(x, y, z - 1, cells.getCell(x, y, z));
        }
        cells.setCell(x, y, layer - 1, 0);
        return value;
    }
}
