package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A child of every GameSessionState, the client side of game mods. No mods exist yet, so it
 * only reports its life cycle.
 */
public class ClientModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClientModManagerState.class);

    public ClientModManagerState() {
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
