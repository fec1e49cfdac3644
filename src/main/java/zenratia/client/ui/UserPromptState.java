package zenratia.client.ui;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class UserPromptState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(UserPromptState.class);

    public UserPromptState() {
    }

    public void setDisableAutoclose(boolean arg0) {
        throw new UnsupportedOperationException("not yet joined");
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
