/*
 * Shows a centred game menu with three buttons. Each button's action looks up GameSessionState and
 * either fires a trigger on it or calls its exit. The window is built once in initialize and is
 * attached only while the state is enabled.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The in-game menu: return to the game, open the settings or exit the
 *  world.  GameSessionState's UI state machine enables and disables it.
 */
public class InGameMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(InGameMenuState.class);

    private Container window;

    public InGameMenuState() {
        // Starts disabled; the menu appears only when the session enables it.
        setEnabled(false);
    }

    protected void returnToGame() {
        // Looks up the session state at each call, and the true flag makes the lookup throw if
        // that state is not attached.
        getState(GameSessionState.class, true).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    protected void settings() {
        getState(GameSessionState.class, true).trigger(GameSessionState.T_OPEN_SETTINGS_MENU);
    }

    protected void exit() {
        getState(GameSessionState.class, true).exit();
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Game Menu", new ElementId("window.title")));
        // CallMethodAction finds these methods by name at runtime, so renaming returnToGame,
        // settings or exit breaks a button without a compile error; the two actions without a
        // label take their text from the method name.
        window.addChild(new ActionButton(new CallMethodAction("Return to Game", this, "returnToGame")));
        window.addChild(new ActionButton(new CallMethodAction(this, "settings")));
        window.addChild(new ActionButton(new CallMethodAction(this, "exit")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiState gui = getState(GuiState.class, true);
        gui.center(window);
        gui.getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        // Only detaches; the window stays built and is reattached on the next enable.
        window.removeFromParent();
    }
}
