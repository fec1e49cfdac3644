package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the time source of the connection: the server's time as the client
 *  sees it, set once the client has connected.
 */
public class TimeState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(TimeState.class);

    private TimeSource timeSource;

    public TimeState() {
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    public void setTimeSource( TimeSource timeSource ) {
        log.info("setTimeSource(" + timeSource + ")");
        this.timeSource = timeSource;
    }

    @Override
    protected void initialize( Application app ) {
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
