package zenratia.client.view.input;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The input that activates world objects. The session enables it only while In Game; nothing
 * asks it for more.
 */
public class ActivationInputState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(ActivationInputState.class);

    public ActivationInputState() {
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
