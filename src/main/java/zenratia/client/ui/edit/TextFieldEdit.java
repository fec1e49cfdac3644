/*
 * Sets a text field to a new text on doEdit and back to the earlier text on undoEdit. The field
 * and both texts are fixed when it is built, so repeating either call sets the same text again.
 */
package zenratia.client.ui.edit;

import com.simsilica.lemur.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A change of a text field's text from one value to another.
 */
public class TextFieldEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(TextFieldEdit.class);

    private final String name;
    private final TextField textField;
    private final String value;
    private final String previous;

    public TextFieldEdit( String name, TextField textField, String value, String previous ) {
        this.name = name;
        this.textField = textField;
        this.value = value;
        this.previous = previous;
    }

    @Override
    public void doEdit() {
        textField.setText(value);
    }

    @Override
    public void undoEdit() {
        textField.setText(previous);
    }

    @Override
    public String toDisplay() {
        // The name "Title" with value "Cave" shows as "Title:Cave"; the earlier text is not shown.
        return name + ":" + value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
