package zenratia.client.view;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debug view of object shapes. Nothing in the session asks it for more than to be attached.
 */
public class DebugShapeViewState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(DebugShapeViewState.class);

    public DebugShapeViewState() {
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
