/*
 * Collects the port and description for hosting a world and hands both, with the world, to the
 * NetworkState. setupHosting() stores the world, fills the name label and description field, and
 * enables the state. Its onEnable then shows the window as a modal popup with focus on the port
 * field. The two buttons lead to host(), which checks the port and starts hosting, or cancel(),
 * which closes the world in the background and returns to the main menu. Both clear the stored
 * world and disable the state, which removes the window.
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
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Asks for the port and description a selected world is hosted with
 *  and then starts hosting it through the NetworkState.
 */
public class HostSetupState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostSetupState.class);

    private Container window;
    private Label worldName;
    private TextField portField;
    private TextField descriptionField;

    /**
     * The world being set up; it is held here only between setupHosting() and host() or cancel(),
     * which set it back to null.
     */
    private WorldManager world;

    public HostSetupState() {
        // Starts disabled so the window appears only once setupHosting() enables it.
        setEnabled(false);
    }

    /**
     *  Shows the setup window for the loaded world.  The world is hosted
     *  by host() or closed by cancel().
     */
    public void setupHosting( WorldManager world ) {
        log.info("setupHosting(" + world + ")");
        this.world = world;
        // Needs initialize() to have run, since it writes into the label and field built there;
        // the description defaults to the world's name.
        String name = world.getInfo().getName();
        worldName.setText(name);
        descriptionField.setText(name);
        setEnabled(true);
    }

    protected void host() {
        Integer port = ConnectToHostState.parsePort(portField.getText());
        // A rejected port keeps the window open with the stored world untouched, so the user can
        // correct it and press the button again.
        if( port == null ) {
            getState(GuiState.class).showError("Host Setup", 
                                               "Port must be a number from 1 to 65535.", null);
            return;
        }
        log.info("host(" + world + ", " + port + ")");
        WorldManager hosted = world;
        // The world is handed off before hosting starts, so a later cancel() finds null and does
        // not close a world the server now uses.
        world = null;
        setEnabled(false);
        getState(NetworkState.class).startHosting(hosted, port, descriptionField.getText());
    }

    /**
     *  Closes the world (on its own thread, as the main menu does) and
     *  brings back the main menu.
     */
    protected void cancel() {
        WorldManager closing = world;
        world = null;
        setEnabled(false);
        if( closing != null ) {
            // The close runs on its own thread so that the render thread, where the button action
            // runs, is not held up by it.
            new Thread(() -> closing.close()).start();
        }
        getState(MainMenuState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Host World", new ElementId("window.title")));

        Container properties = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
        properties.setBackground(null);

        properties.addChild(new Label("World:"));
        worldName = properties.addChild(new Label("", new ElementId("worldList.value")), 1);

        properties.addChild(new Label("Port:"));
        portField = properties.addChild(new TextField("8969"), 1);
        portField.setInsets(new Insets3f(2, 2, 2, 2));

        properties.addChild(new Label("Description:"));
        descriptionField = properties.addChild(new TextField(""), 1);
        descriptionField.setInsets(new Insets3f(2, 2, 2, 2));
        descriptionField.setPreferredWidth(300);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "host")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        // The popup is modal with a half-transparent black backdrop, so the window stays in front
        // until the state is disabled.
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        GuiGlobals.getInstance().requestFocus(portField);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
