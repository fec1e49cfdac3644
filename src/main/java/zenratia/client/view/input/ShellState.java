package zenratia.client.view.input;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-game command shell. Nothing in the session asks it for more than to be attached.
 */
public class ShellState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(ShellState.class);

    public ShellState() {
    }

    @Override
    protected void initialize(com.jme3.app.Application app) {
    }

    @Override
    protected void cleanup(com.jme3.app.Application app) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
