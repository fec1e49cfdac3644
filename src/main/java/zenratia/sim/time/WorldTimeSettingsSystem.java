package zenratia.sim.time;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class WorldTimeSettingsSystem {

    static Logger log = LoggerFactory.getLogger(WorldTimeSettingsSystem.class);

    public WorldTimeSettingsSystem() {
    }
}
