package zenratia.client.view;

import zenratia.client.net.HostedGameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The physics debug view of a hosted game. Nothing in the session asks it for more than to be
 * attached when a game is hosted.
 */
public class PhysicsDebugState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(PhysicsDebugState.class);

    public PhysicsDebugState(HostedGameState arg0) {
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
