/*
 * Shows the sorted names of the folder's files ending in ".clothing" in a list box. Import closes
 * the dialog and passes the picked file to the consumer, while Cancel only closes it.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lists the ".clothing" files of a folder and hands the one picked to the
 *  consumer.  It closes by removing itself from its parent.
 */
public class ClothingFileSelectorDialog extends Container {

    static Logger log = LoggerFactory.getLogger(ClothingFileSelectorDialog.class);

    private final File dir;
    private final Consumer<File> consumer;
    private final ListBox<String> files;

    public ClothingFileSelectorDialog( File dir, Consumer<File> consumer ) {
        super(new ElementId("window"));
        this.dir = dir;
        this.consumer = consumer;

        addChild(new Label("Import Clothing", getElementId().child("title")));
        String[] names = dir.list((d, name) -> name.endsWith(".clothing"));
        // File.list returns null when the folder does not exist or cannot be read, and that gives
        // an empty list.
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        files = addChild(new ListBox<>(new VersionedList<>(Arrays.asList(names))));

        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction finds select and cancel by name, so they must stay public, and renaming
        // them breaks these buttons.
        buttons.addChild(new ActionButton(new CallMethodAction("Import", this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    public void select() {
        String name = files.getSelectedItem();
        // Without a pick the dialog stays open.
        if( name == null ) {
            return;
        }
        // The dialog is removed from its parent before the consumer runs.
        removeFromParent();
        consumer.accept(new File(dir, name));
    }

    public void cancel() {
        removeFromParent();
    }
}
