package zenratia.client.ui.edit;

/**
 *  An undoable change: doEdit makes it, undoEdit takes it back, toDisplay
 *  names it for the user.
 */
public interface Edit {

    void doEdit();

    void undoEdit();

    String toDisplay();
}
