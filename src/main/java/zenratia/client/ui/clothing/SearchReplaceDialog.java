/*
 * Builds a window with a title, two fabric type pickers and replace and cancel buttons. Pressing
 * replace reads both picked types and hands the edit history one combined edit covering both the
 * main and the accessory builder, then closes the window. Cancel closes it without touching either
 * builder.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.ui.edit.CompositeEdit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.fabric.FabricType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  UI for searching and replacing a fabric type in both the main and
 *  accessory builders.
 */
public class SearchReplaceDialog extends Container {

    static Logger log = LoggerFactory.getLogger(SearchReplaceDialog.class);

    /**
     * The two builders each replace searches; both receive the same find and replace types.
     */
    private ClothingBuilder mainBuilder;
    private ClothingBuilder accBuilder;
    private EditHistory history;

    private FabricTypeSelector searchSelector;
    private VersionedReference<FabricType> searchRef;

    private FabricTypeSelector replaceSelector;
    private VersionedReference<FabricType> replaceRef;

    public SearchReplaceDialog( ClothingBuilder mainBuilder, ClothingBuilder accBuilder, EditHistory history ) {
        super(new ElementId("window"));

        this.mainBuilder = mainBuilder;
        this.accBuilder = accBuilder;
        this.history = history;

        addChild(new Label("Search/replace Material", getElementId().child("title")));

        addChild(new Label("Find:"));
        searchSelector = addChild(new FabricTypeSelector());
        searchRef = searchSelector.createSelectedTypeRef();

        addChild(new Label("Replace with:"));
        replaceSelector = addChild(new FabricTypeSelector());
        replaceRef = replaceSelector.createSelectedTypeRef();

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction calls the method of this name on this object by reflection, so renaming
        // replace() or cancel() means changing these strings too.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "replace")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    /**
     * The selections are read when the button is pressed, so changing the pickers afterwards does
     * not alter the edit already handed to the history.
     */
    public void replace() {
        int find = searchSelector.getSelectedType();
        int replace = replaceSelector.getSelectedType();
        log.info("find:" + find + "  replace with:" + replace);

        // One edit per builder, combined so they are done and undone together
        history.accept(new CompositeEdit(new SearchReplaceEdit(mainBuilder, find, replace),
                                         new SearchReplaceEdit(accBuilder, find, replace) ));

        // Detaching this container from its parent is what closes the dialog; cancel() closes it
        // the same way.
        removeFromParent();
    }

    public void cancel() {
        removeFromParent();
    }
}
