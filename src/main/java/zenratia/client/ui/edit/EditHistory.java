package zenratia.client.ui.edit;

import com.simsilica.lemur.core.VersionedReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class EditHistory implements com.simsilica.lemur.core.VersionedObject<zenratia.client.ui.edit.EditHistory> {

    static Logger log = LoggerFactory.getLogger(EditHistory.class);

    public EditHistory(int arg0) {
    }

    public void accept(Edit arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void addEdit(Edit arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean canRedo() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean canUndo() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void clear() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<EditHistory> createReference() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getEditCount() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EditHistory getObject() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public long getVersion() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void invalidate() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean redo() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean undo() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
