package zenratia.client.ui.edit;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The undo and redo stacks of an editor, keeping at most a limit of edits
 *  to undo.  The version changes with every change to the stacks.
 */
public class EditHistory implements VersionedObject<EditHistory> {

    static Logger log = LoggerFactory.getLogger(EditHistory.class);

    private final int limit;
    private final Deque<Edit> undo = new ArrayDeque<>();
    private final Deque<Edit> redo = new ArrayDeque<>();
    private long version;

    public EditHistory( int limit ) {
        this.limit = limit;
    }

    /**
     *  Does the edit and records it.
     */
    public void accept( Edit edit ) {
        edit.doEdit();
        addEdit(edit);
    }

    /**
     *  Records an edit that is already done.  Edits that were undone can no
     *  longer be redone.
     */
    public void addEdit( Edit edit ) {
        log.info("addEdit(" + edit + ")");
        undo.push(edit);
        if( undo.size() > limit ) {
            undo.removeLast();
        }
        redo.clear();
        version++;
    }

    public boolean undo() {
        if( undo.isEmpty() ) {
            return false;
        }
        Edit edit = undo.pop();
        edit.undoEdit();
        redo.push(edit);
        version++;
        return true;
    }

    public boolean redo() {
        if( redo.isEmpty() ) {
            return false;
        }
        Edit edit = redo.pop();
        edit.doEdit();
        undo.push(edit);
        version++;
        return true;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /**
     *  The number of edits that can be undone.
     */
    public int getEditCount() {
        return undo.size();
    }

    public void clear() {
        undo.clear();
        redo.clear();
        version++;
    }

    public void invalidate() {
        version++;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public EditHistory getObject() {
        return this;
    }

    @Override
    public VersionedReference<EditHistory> createReference() {
        return new VersionedReference<>(this);
    }
}
