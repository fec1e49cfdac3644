package zenratia.client;

import com.simsilica.ethereal.TimeSource;
import com.simsilica.sim.GameSystemManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game systems of a connection, stepped on the server's time as the
 * time source gives it.
 */
public class ClientGameSystemManager extends GameSystemManager {

    static Logger log = LoggerFactory.getLogger(ClientGameSystemManager.class);

    private final TimeSource timeSource;

    public ClientGameSystemManager( TimeSource timeSource ) {
        this.timeSource = timeSource;
    }

    @Override
    protected void updateTime() {
        getStepTime().update(timeSource.getTime());
    }
}
