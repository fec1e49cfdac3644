package zenratia.client.view.object;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view of morphing objects. Nothing in the session asks it for more than to be attached.
 */
public class MorphViewState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(MorphViewState.class);

    public MorphViewState() {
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
