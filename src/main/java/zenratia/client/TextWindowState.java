/*
 * Reads one classpath text resource once, when the state is attached, and builds a title, the text
 * and a Close button into one window. Each enable centers that window and shows it as a modal
 * popup over a half-transparent black backdrop. The Close button calls close(), and disabling the
 * state closes the popup.
 */
package zenratia.client;

import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows a text resource in a window with a close button.  Enabling the
 *  state opens the window, closing it disables the state again.  It starts
 *  disabled.
 */
public class TextWindowState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(TextWindowState.class);

    private final String title;
    private final String resource;
    private Container window;

    public TextWindowState( String title, String resource ) {
        this.title = title;
        this.resource = resource;
        // Starts disabled so nothing shows until something enables the state; the window is still
        // built in initialize() when the state is attached.
        setEnabled(false);
    }

    protected void close() {
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        String text;
        try {
            // Read as UTF-8; on an IOException the fallback message is shown, so the window still
            // opens.
            text = Resources.toString(Resources.getResource(resource), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            log.error("Error reading:" + resource, e);
            text = "The text could not be read.";
        }

        window = new Container(new ElementId("window"));
        window.addChild(new Label(title, new ElementId("window.title")));
        // Trimmed so blank lines at the start or end of the file add no empty space.
        window.addChild(new Label(text.trim()));
        // CallMethodAction labels the button "Close" and calls close() by name, so renaming
        // close() breaks the button.
        window.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Centered again on each enable, before the popup is shown.
        getState(GuiState.class, true).center(window);
        getState(PopupState.class, true).showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
    }

    @Override
    protected void onDisable() {
        // Closes the same window that onEnable showed, so closing and reopening reuse one window.
        getState(PopupState.class, true).closePopup(window);
    }
}
