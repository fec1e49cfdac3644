package zenratia.client.view;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sounds of world objects. Nothing in the session asks it for more than to be attached.
 */
public class SoundViewState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundViewState.class);

    public SoundViewState() {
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
