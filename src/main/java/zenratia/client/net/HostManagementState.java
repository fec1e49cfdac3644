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
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shown while a world is hosted for others: what is hosted, a way for
 *  the local player to join the game and a way to stop hosting.
 */
public class HostManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostManagementState.class);

    private Container window;
    private CallMethodAction play = new CallMethodAction(this, "play");

    public HostManagementState() {
    }

    /**
     *  Tells whether the local player is connected to the hosted game.
     *  While connected, the local player cannot connect again.
     */
    public void setConnected( boolean connected ) {
        log.info("setConnected(" + connected + ")");
        play.setEnabled(!connected);
    }

    /**
     *  Connects the local player to the hosted game on this machine.  The
     *  login screen follows; when the player leaves, the NetworkState calls
     *  setConnected(false) and enables this state again.
     */
    protected void play() {
        HostedGameState host = getState(HostedGameState.class);
        setConnected(true);
        setEnabled(false);
        getState(NetworkState.class).connect("127.0.0.1", host.getPort(), 
                                             loggedIn -> log.info("logged in:" + loggedIn));
    }

    /**
     *  Stops the hosted game (which also removes this state) and brings
     *  back the main menu.
     */
    protected void stopHosting() {
        getState(NetworkState.class).stopHosting();
        getState(MainMenuState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        HostedGameState host = getState(HostedGameState.class);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Hosting", new ElementId("window.title")));

        Container properties = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
        properties.setBackground(null);

        ElementId valueId = new ElementId("worldList.value");
        properties.addChild(new Label("World:"));
        properties.addChild(new Label(host.getWorldManager().getInfo().getName(), valueId), 1);
        properties.addChild(new Label("Port:"));
        properties.addChild(new Label(String.valueOf(host.getPort()), valueId), 1);
        properties.addChild(new Label("Description:"));
        properties.addChild(new Label(String.valueOf(host.getDescription()), valueId), 1);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(play));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "stopHosting")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        GuiGlobals.getInstance().requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
