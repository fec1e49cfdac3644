package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attached by Main when the "prototypeMods.enabled" startup setting is on. No prototype mods
 * exist yet, so it only reports its life cycle.
 */
public class PrototypeModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PrototypeModManagerState.class);

    public PrototypeModManagerState() {
    }

    @Override
    protected void initialize( Application app ) {
        log.info("initialize()");
    }

    @Override
    protected void cleanup( Application app ) {
        log.info("cleanup()");
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
    }
}
