package zenratia.client.ui;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A camera fly-over of the world. Nothing in the session asks it for more than to be attached.
 */
public class FlyOverState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(FlyOverState.class);

    public FlyOverState() {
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
