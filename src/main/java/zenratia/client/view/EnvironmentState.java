package zenratia.client.view;

import com.simsilica.mworld.view.FogSettings;
import zenratia.sim.time.WorldTimeSettingsSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class EnvironmentState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(EnvironmentState.class);

    public EnvironmentState(WorldTimeSettingsSystem arg0) {
    }

    public FogSettings getFogSettings() {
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
