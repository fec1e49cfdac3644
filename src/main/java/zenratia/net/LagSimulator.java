package zenratia.net;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Delays work by a fixed lag: each run() is done on the simulator's own thread
 *  that many milliseconds later, in the order it was given.
 */
public class LagSimulator {

    static Logger log = LoggerFactory.getLogger(LagSimulator.class);

    private final long lagMs;
    private final ScheduledExecutorService executor;

    public LagSimulator( String name, long lagMs ) {
        this.lagMs = lagMs;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LagSimulator-" + name);
                t.setDaemon(true);
                return t;
            });
    }

    public void run( Runnable r ) {
        // Equal delays keep the order: the executor runs tasks due at once in submission order
        executor.schedule(() -> {
                try {
                    r.run();
                } catch( RuntimeException e ) {
                    log.error("Error running delayed work", e);
                }
            }, lagMs, TimeUnit.MILLISECONDS);
    }

    public void close() {
        log.info("close()");
        executor.shutdownNow();
    }
}
