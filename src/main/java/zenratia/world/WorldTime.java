package zenratia.world;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class WorldTime {

    static Logger log = LoggerFactory.getLogger(WorldTime.class);

    public WorldTime() {
    }

    public String asFullString() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
