/*
 * Builds a host and port form once, at initialization, and each enable shows it as a modal popup
 * with focus on the host field. On Connect the input is checked: invalid input shows an error
 * through GuiState and leaves the form open. Valid input hides the form and passes the address to
 * NetworkState. On Back the form is hidden and the main menu state is enabled. The fields keep
 * their text between openings because the window is built only once.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Asks for the host and port of a game to join and starts the
 *  connection through the NetworkState.
 */
public class ConnectToHostState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectToHostState.class);

    private Container window;
    private TextField hostField;
    private TextField portField;

    public ConnectToHostState() {
        // Starts hidden; another state enables it to show the form.
        setEnabled(false);
    }

    /**
     *  Returns the port in the text, or null when it is not a number
     *  from 1 to 65535.
     */
    static Integer parsePort( String text ) {
        try {
            // Surrounding spaces are trimmed, so " 8969 " gives 8969, while "0", "70000" and "abc"
            // all give null.
            int port = Integer.parseInt(text.trim());
            if( port > 0 && port <= 65535 ) {
                return port;
            }
        } catch( NumberFormatException e ) {
            // Only text that is not a number is logged; a number outside the range falls through
            // to null without a log line.
            log.info("Not a number:" + text);
        }
        return null;
    }

    protected void connect() {
        String host = hostField.getText().trim();
        // The host is only checked for being non-empty after trimming; it is not looked up here.
        if( host.isEmpty() ) {
            getState(GuiState.class).showError("Connect to Host", "Please enter a host.", null);
            return;
        }
        Integer port = parsePort(portField.getText());
        if( port == null ) {
            getState(GuiState.class).showError("Connect to Host", 
                                               "Port must be a number from 1 to 65535.", null);
            return;
        }
        log.info("connect(" + host + ", " + port + ")");
        // Disabled before connecting so the form is gone while NetworkState takes over; the
        // callback only logs the login result.
        setEnabled(false);
        getState(NetworkState.class).connect(host, port, 
                                             loggedIn -> log.info("logged in:" + loggedIn));
    }

    protected void back() {
        setEnabled(false);
        // Back leaves the network flow and returns control to the main menu by enabling its state.
        getState(MainMenuState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Connect to Host", new ElementId("window.title")));

        Container properties = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
        properties.setBackground(null);

        properties.addChild(new Label("Host:"));
        // Index 1 puts the field in the second column of the row its label started; the default
        // host is the local loopback address.
        hostField = properties.addChild(new TextField("127.0.0.1"), 1);
        hostField.setInsets(new Insets3f(2, 2, 2, 2));
        hostField.setPreferredWidth(300);

        properties.addChild(new Label("Port:"));
        // The default port; parsePort() checks it and any edit on Connect.
        portField = properties.addChild(new TextField("8969"), 1);
        portField.setInsets(new Insets3f(2, 2, 2, 2));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "connect")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "back")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        // Focus is requested after the popup is shown, so typing goes straight into the host
        // field.
        GuiGlobals.getInstance().requestFocus(hostField);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
