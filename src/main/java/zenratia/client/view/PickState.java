package zenratia.client.view;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picking of world objects under the cursor. Nothing in the session asks it for more than to be
 * attached.
 */
public class PickState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(PickState.class);

    public PickState() {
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
