package zenratia.client.view.object;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The claimed areas of the world. Nothing in the session asks it for more than to be attached.
 */
public class ClaimAreaState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClaimAreaState.class);

    public ClaimAreaState() {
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
