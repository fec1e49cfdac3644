package zenratia.client.view;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Markers shown in the world. Nothing in the session asks it for more than to be attached.
 */
public class WorldMarkerState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldMarkerState.class);

    public WorldMarkerState() {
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
