/*
 * Builds the client's fabric type and swatch shape indexes from the data session only once two
 * signals have both arrived: the data session reports its data available, and a caller invokes
 * setStateReady. Each signal sets its own AtomicBoolean and then calls checkStart, so whichever
 * comes second enqueues setupFabric onto the application thread. setupFabric resets and fills both
 * indexes from the session, then triggers "success" on the NetworkState, or marks it failed with
 * whatever was thrown.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

import java.util.concurrent.atomic.AtomicBoolean;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSessionListener;
import zenratia.net.client.DataSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sets up the client-side fabric and shape index data.  This
 *  service won't set the index data up until both the data has been
 *  retrieved from the server and the state has been reported as
 *  ready.
 *
 */
public class FabricIndexSetup  extends AbstractClientService {
    
    static Logger log = LoggerFactory.getLogger(FabricIndexSetup.class);
 
    private Application app;
    private NetworkState networkState; 
    private DataSessionClientService session;
    
    /**
     * Set from the data session listener and read from the caller of setStateReady, which may be
     * different threads.
     */
    private AtomicBoolean dataAvailable = new AtomicBoolean();
    private AtomicBoolean stateReady = new AtomicBoolean();
 
    public FabricIndexSetup( Application app, NetworkState networkState ) {
        this.app = app; 
        this.networkState = networkState;
    }
 
    @Override
    protected void onInitialize(ClientServiceManager serviceManager) {
        log.info("onInitialize()");
        // The DataSessionClientService must be registered in the same manager; if it is missing,
        // session is null and the next line throws.
        session = serviceManager.getService(DataSessionClientService.class);
        log.info("session:" + session);
        
        session.addDataSessionListener(new DataSessionListener() {
                public void dataAvailable() {
                    log.info("dataAVailable()");
                    FabricIndexSetup.this.dataAvailable.set(true);
                    checkStart();                        
                }
            });
    }
    
    /**
     * Does nothing beyond logging; setup waits on setStateReady and the data signal instead.
     */
    public void start() {
        log.info("start()");
    }
    
    public void setStateReady() {
        log.info("setStateReady()");
        stateReady.set(true);
        checkStart();
    }
    
    protected void checkStart() {
        // With only one flag true nothing happens; the call that finds both true enqueues setup.
        // The flags are never cleared in this class.
        if( dataAvailable.get() && stateReady.get() ) {
            app.enqueue( ()->{ setupFabric(); } );
        }        
    }
    
    protected void setupFabric() {
        log.info("setupFabric()");
        try {
            log.info("getting fabrics...");
            FabricTypeData fabrics = session.getFabricTypeData();
            log.info("fabrics:" + fabrics);
            
            // Each index is reset before it is initialized, so data from an earlier session is
            // replaced rather than merged.
            FabricTypeIndex.reset();
            FabricTypeIndex.initialize(fabrics);
            
            log.info("getting shapes...");
            SwatchShapeData shapes = session.getSwatchShapeData();
            log.info("shapes:" + shapes);
            
            SwatchShapeIndex.reset();
            SwatchShapeIndex.initialize(shapes);
            // Success is triggered only after both indexes are built; a throw from either skips
            // it.
            networkState.trigger("success");
        } catch( Throwable t ) {
            // Any Throwable, from fetching or indexing, marks the network state failed with this
            // label.
            networkState.setFailed("Synching fabric data", t);
        } finally {
            log.info("Block finished.");        
        }
    }
    
    /**
     * Clears both indexes that setupFabric filled.
     */
    protected void cleanupFabric() {
        log.info("cleanupFabric()");
        FabricTypeIndex.reset();
        SwatchShapeIndex.reset();    
    }
}
