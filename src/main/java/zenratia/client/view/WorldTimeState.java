/*
 * Gives view code the session's WorldTime: initialize looks it up once in the GameSystemsState,
 * and getWorldTime returns that object, which stays null until this state has been initialized.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.state.GameSystemsState;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the views the world's time of day that the session's game systems
 * keep.
 */
public class WorldTimeState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldTimeState.class);

    private WorldTime worldTime;

    public WorldTimeState() {
    }

    public WorldTime getWorldTime() {
        return worldTime;
    }

    @Override
    protected void initialize( Application app ) {
        // Passing true makes both lookups required rather than optional, so a missing
        // GameSystemsState or WorldTime is not quietly left null.
        this.worldTime = getState(GameSystemsState.class, true).get(WorldTime.class, true);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
