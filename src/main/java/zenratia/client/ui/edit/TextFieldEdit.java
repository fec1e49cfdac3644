package zenratia.client.ui.edit;

import com.simsilica.lemur.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class TextFieldEdit implements zenratia.client.ui.edit.Edit {

    static Logger log = LoggerFactory.getLogger(TextFieldEdit.class);

    public TextFieldEdit(String arg0, TextField arg1, String arg2, String arg3) {
    }

    public void doEdit() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void undoEdit() {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public String toDisplay() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
