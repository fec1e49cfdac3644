package zenratia.client.ui;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class CreditsState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreditsState.class);

    public CreditsState() {
    }

    public void addCredit(String arg0, double arg1, double arg2, double arg3, double arg4) {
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
