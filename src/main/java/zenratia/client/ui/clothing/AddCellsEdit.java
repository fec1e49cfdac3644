package zenratia.client.ui.clothing;

import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class AddCellsEdit implements zenratia.client.ui.edit.Edit {

    static Logger log = LoggerFactory.getLogger(AddCellsEdit.class);

    public AddCellsEdit(ClothingBuilder arg0, String arg1, CellArray arg2) {
    }

    @Override
    public void doEdit() {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public String toDisplay() {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public void undoEdit() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
