/*
 * Swaps one fabric type for another in every cell of a builder's cell array and keeps each cell's
 * shape. Doing the edit records the coordinates it changed. Undoing walks the array again but
 * reverts only those recorded cells, so cells that already held the replacement type before the
 * edit keep it.
 */
package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.util.HashSet;
import java.util.Set;

import zenratia.client.ui.edit.Edit;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Search/replace Edit for a single ClothingBuilder.
 *
 */
public class SearchReplaceEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(SearchReplaceEdit.class);

    private ClothingBuilder builder;
    private int findType;
    private int replaceType;
    /**
     * Coordinates (x, y, layer) changed by the last doEdit; cleared at the start of each doEdit
     * and read by undoEdit.
     */
    private Set<Vec3i> replaced = new HashSet<>();

    public SearchReplaceEdit( ClothingBuilder builder, int findType, int replaceType ) {
        this.builder = builder;
        this.findType = findType;
        this.replaceType = replaceType;
    }

    @Override
    public String toDisplay() {
        return findType + "->" + replaceType;
    }

    @Override
    public void doEdit() {
        replaced.clear();
        doReplace(findType, replaceType);
    }

    @Override
    public void undoEdit() {
        // The arguments are swapped: cells that now hold replaceType and are in the replaced set
        // go back to findType.
        doReplace(replaceType, findType);
    }

    protected void doReplace( int find, int replace ) {

        CellArray cells = builder.getCells();

        boolean changed = false;

        // Walk all cells replacing a matching type in any shape with
        // the new value
        for( int i = 0; i < cells.getSizeX(); i++ ) {
            for( int j = 0; j < cells.getSizeY(); j++ ) {
                for( int k = 0; k < cells.getSizeZ(); k++ ) {
                    int val = cells.getCell(i, j, k);
                    // A zero cell ends the walk up this column's layers, so layers above the first
                    // empty one are not examined.
                    if( val == 0 )
                        break;

                    // Only the fabric part of the value is compared. Example: doEdit with find 3
                    // and replace 5 adds (2,4,0) to the set when that cell is fabric 3; undo then
                    // matches fabric 5 there and, because the cell is in the set, writes 3 back.
                    int type = FabricUtils.toFabric(val);
                    // Undo only turns back the cells this edit replaced
                    if( type == find && (find == findType ? replaced.add(new Vec3i(i, j, k))
                                                          : replaced.contains(new Vec3i(i, j, k))) ) {
                        log.info("Found:" + type + "  replacing with:" + replace);
                        int shape = FabricUtils.toShape(val);
                        int newVal = FabricUtils.toCell(shape, replace);
                        cells.setCell(i, j, k, newVal);
                        changed = true;
                        // Each changed cell is reported to the builder with its x, y and new
                        // value.
                        builder.markChanged(i, j, newVal);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
