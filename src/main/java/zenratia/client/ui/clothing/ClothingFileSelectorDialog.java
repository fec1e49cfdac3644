package zenratia.client.ui.clothing;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClothingFileSelectorDialog extends com.simsilica.lemur.Container {

    static Logger log = LoggerFactory.getLogger(ClothingFileSelectorDialog.class);

    public ClothingFileSelectorDialog(File arg0, Consumer<File> arg1) {
    }
}
