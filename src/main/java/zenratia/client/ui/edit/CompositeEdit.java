package zenratia.client.ui.edit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A composite edit where multiple other edits are executed as one so that
 *  they may also be undone as one.
 *
 */
public class CompositeEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(CompositeEdit.class);

    private String display;
    private Edit[] delegates;

    public CompositeEdit( Edit... delegates ) {
        // The display text comes from the first delegate, so at least one edit must be passed or
        // this throws ArrayIndexOutOfBoundsException.
        this(delegates[0].toDisplay(), delegates);
    }

    public CompositeEdit( String display, Edit... delegates ) {
        this.display = display;
        this.delegates = delegates;
    }

    @Override
    public String toDisplay() {
        return display;
    }

    @Override
    public void doEdit() {
        // Edits are applied in the order they were passed.
        for( Edit e : delegates ) {
            e.doEdit();
        }
    }

    @Override
    public void undoEdit() {
        // Undo in the reverse of the order the edits were applied
        for( int i = delegates.length - 1; i >= 0; i-- ) {
            delegates[i].undoEdit();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
