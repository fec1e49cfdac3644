/*
 * Stacks each column of a cell array onto the builder, then on undo takes the same number of
 * swatches off each column. doEdit fills added and undoEdit reads it, so an undo must follow a do;
 * a redo runs doEdit again and recounts.
 */
package zenratia.client.ui.clothing;

import com.simsilica.mblock.CellArray;

import zenratia.client.ui.edit.Edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds the swatch stacks of a cell array on top of a builder's stacks, as
 *  an import does; undoing takes off again what was added.
 */
public class AddCellsEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(AddCellsEdit.class);

    private final ClothingBuilder builder;
    private final String name;
    private final CellArray cells;
    /**
     * Holds, per column (x, y), how many values the builder took. A column with cells 5, 7, 0, 3
     * offers 5 and 7 and stops at the zero, so 3 is never added. If addValue returns 0 for the 7,
     * the count is 1 and undo removes one swatch.
     */
    private int[][] added;

    public AddCellsEdit( ClothingBuilder builder, String name, CellArray cells ) {
        this.builder = builder;
        this.name = name;
        this.cells = cells;
    }

    @Override
    public void doEdit() {
        added = new int[builder.getSizeX()][builder.getSizeY()];
        for( int x = 0; x < added.length; x++ ) {
            for( int y = 0; y < added[x].length; y++ ) {
                for( int z = 0; z < cells.getSizeZ() && cells.getCell(x, y, z) != 0; z++ ) {
                    if( builder.addValue(x, y, cells.getCell(x, y, z)) != 0 ) {
                        added[x][y]++;
                    }
                }
            }
        }
    }

    @Override
    public void undoEdit() {
        for( int x = 0; x < added.length; x++ ) {
            for( int y = 0; y < added[x].length; y++ ) {
                for( int i = 0; i < added[x][y]; i++ ) {
                    builder.removeSwatch(x, y);
                }
            }
        }
    }

    @Override
    public String toDisplay() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
