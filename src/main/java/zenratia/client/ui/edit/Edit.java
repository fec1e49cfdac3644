package zenratia.client.ui.edit;


/**
 * SKELETON generated from GAPS.md.
 */
public interface Edit {

    void doEdit();

    String toDisplay();

    void undoEdit();
}
