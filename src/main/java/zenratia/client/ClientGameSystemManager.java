package zenratia.client;

import com.simsilica.ethereal.TimeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClientGameSystemManager extends com.simsilica.sim.GameSystemManager {

    static Logger log = LoggerFactory.getLogger(ClientGameSystemManager.class);

    public ClientGameSystemManager(TimeSource arg0) {
    }
}
