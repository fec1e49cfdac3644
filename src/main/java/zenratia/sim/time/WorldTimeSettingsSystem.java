package zenratia.sim.time;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered WorldTime going: the world's age (WorldAge, in ms)
 * plus the time played since, at TIME_SCALE world seconds per second, from
 * 08:00 on day 1.
 */
public class WorldTimeSettingsSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(WorldTimeSettingsSystem.class);

    /**
     * A world day lasts 20 minutes.
     */
    public static final double TIME_SCALE = 72;
    public static final double START_TIME = 8 * 60 * 60;

    private WorldTime worldTime;
    private WorldAge worldAge;
    private double startSeconds = -1;

    public WorldTimeSettingsSystem() {
    }

    public WorldTime getWorldTime() {
        return worldTime;
    }

    @Override
    protected void initialize() {
        this.worldTime = getSystem(WorldTime.class, true);
        this.worldAge = getSystem(WorldAge.class, true);
        worldTime.setTime(START_TIME + worldAge.getTime() / 1000.0 * TIME_SCALE);
    }

    @Override
    public void update( SimTime time ) {
        if( startSeconds < 0 ) {
            startSeconds = time.getTimeInSeconds();
        }
        double played = time.getTimeInSeconds() - startSeconds;
        worldTime.setTime(START_TIME + (worldAge.getTime() / 1000.0 + played) * TIME_SCALE);
    }

    @Override
    protected void terminate() {
    }
}
