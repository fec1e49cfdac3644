package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.thread.JobState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the worker pool (a JobState attached with that id) that retrieves
 * the session's world data in the background; WorldViewState looks the same
 * pool up by that id.
 */
public class BackgroundRetrieverState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BackgroundRetrieverState.class);

    private final String workerPoolId;

    public BackgroundRetrieverState( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
    }

    @Override
    protected void initialize( Application app ) {
        log.info("Retrieving with workers:" + workerPoolId + " found:" + (getState(workerPoolId, JobState.class) != null));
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
