/*
 * Keeps one client connection to the game server for the application, opening it on a background
 * thread and handing every result back to the render thread. initialize records the render thread
 * and starts a Connector, which connects the GameClient, attaches ConnectionObserver as state and
 * error listener, then starts it. The observer enqueues each callback onto the application, so
 * onConnected, onDisconnected and onError run on the render thread. Those handlers push "success"
 * or "disconnect" into the shared state machine, and onConnected also gives TimeState the remote
 * time source. A shared closing flag lets close() stop a connection that is still in progress.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.ErrorListener;
import com.jme3.network.service.ClientService;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.EtherealClient;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.fsm.StateMachine;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains the client connection to the game server in a way
 *  that is accessible to others.
 *
 */
public class ConnectionState extends BaseAppState {
    
    static Logger log = LoggerFactory.getLogger(ConnectionState.class);
 
    /**
     * Only ever sent the events "success" and "disconnect" from this class; the disconnect event
     * carries the error or disconnect info as its argument.
     */
    private StateMachine<String,String> fsm;
    private String host;
    private int port;
 
    private GameClient client;    
    private ConnectionObserver connectionObserver = new ConnectionObserver();
    
    private Connector connector;
    private Thread renderThread;
    
    /**
     * Set by close() and read by the Connector thread before starting and on failure, so a close
     * during connecting keeps the client from being started or from reporting a connect error.
     */
    private AtomicBoolean closing = new AtomicBoolean(false);
 
    private Supplier<String> tokenSupplier;
 
    public ConnectionState( StateMachine<String, String> fsm, String host, int port, Supplier<String> tokenSupplier ) {
        this.fsm = fsm;
        this.host = host;
        this.port = port;
        this.tokenSupplier = tokenSupplier;
        
        // Created up front so addService works before initialize: until connect runs, services
        // only sit in GameClient's list and are all registered when connect builds the client.
        client = new GameClient();
    }
 
    public int getClientId() {
        // The underlying client exists only after connect, so this returns -1 until then.
        if( client.getClient() == null )
            return -1;
        return client.getClient().getId();
    }
 
    public TimeSource getRemoteTimeSource() {
        // EtherealClient is added by GameClient's constructor, so the lookup in its local list
        // finds it even before connecting.
        return getService(EtherealClient.class).getTimeSource();
    }
 
    /**
     *  Returns an EntityData corresponding to the server-side then
     *  that will be synced with this client.  This call returns a
     *  local EntityData that is different from the EntityData on
     *  the server but with the same scope of entities as the client
     *  avatar.
     */
    public EntityData getEntityData() {
        return getService( EntityDataClientService.class ).getEntityData();
    }  
    
    public void addService( ClientService service ) {
        client.addService(service);
    }
    
    public <T> T getService( Class<T> type ) {
        // Searches only GameClient's own service list, so the RPC and RMI services added during
        // connect are not found here.
        if( client == null )
            return null;
        return client.getService(type);
    }
    
    public void close() {
        // Once closing is set, further calls return without touching the client.
        if( closing.get() )
            return;
        closing.set(true);
        if( client != null ) {
            // GameClient.close only closes a started client; if the Connector is still connecting,
            // its closing checks keep it from starting.
            client.close();
        }
    }
 
    @Override
    protected void initialize( Application app ) {
 
        // Doing this as a safeguard so that we can relax the one
        // instance assumption later without breaking code.
        if( getState(ConnectionState.class) != this )
            throw new RuntimeException("More than one ConnectionState is not yet allowed.");
 
        // initialize runs on the render thread, which isRenderThread compares against later.
        this.renderThread = Thread.currentThread();
 
        // Start the connection on a new thread to avoid
        // blocking the rendering thread
        connector = new Connector();
        // Resolving the host and opening the sockets can block, so it runs on the Connector
        // thread.
        connector.start();
    }
 
    @Override
    protected void cleanup( Application app ) {
        close();
    }
    
    @Override
    protected void onEnable() {
    }
    
    @Override
    protected void onDisable() {
    }
 
    protected boolean isRenderThread() {
        return Thread.currentThread() == this.renderThread;
    }
    
    protected void onError( Throwable t ) {
        log.info("onError()", t);
        // Unlike the other handlers, this triggers without checking fsm.isRunning().
        fsm.trigger("disconnect", t);
    }
 
    protected void onConnected() {
        log.info("onConnected()");
        
        // Setup the time source
        getState(TimeState.class).setTimeSource( getRemoteTimeSource() );
    
        // Skips the event when the state machine is not running, for example after it has been
        // stopped.
        if( fsm.isRunning() )
            fsm.trigger("success");
    }
    
    protected void onDisconnected( ClientStateListener.DisconnectInfo info ) {
        log.info( "onDisconnected(" + info + ")" );
        if( fsm.isRunning() )
            fsm.trigger("disconnect", info);
    }    
        
    private class ConnectionObserver implements ClientStateListener, ErrorListener<Client> {
 
        @Override
        public void clientConnected( final Client c ) {
            // Listener callbacks come from the networking side, so the work is enqueued to run
            // onConnected on the render thread where app states can be used.
            log.info("clientConnected(" + c + ")");
            // Re-enqueue to our render thread
            getApplication().enqueue( new Callable<Object>() {
                public Object call() {
                    onConnected();
                    return null; 
                }
            });
        }
 
        @Override
        public void clientDisconnected( final Client c, final DisconnectInfo info ) {
            log.info("clientDisconnected(" + c + ", " + info + ")");
            // Re-enqueue to our render thread
            getApplication().enqueue( new Callable<Object>() {
                public Object call() {
                    onDisconnected(info);
                    return null; 
                }
            });
        }
        
        @Override
        public void handleError( Client source, final Throwable throwable ) {
            log.error("Connection error", throwable );
            // Errors are logged here at once and then handled on the render thread through
            // onError.
            getApplication().enqueue( new Callable<Object>() {
                public Object call(){
                    onError(throwable);
                    return null; 
                }
            });
        }
    }
 
    private class Connector extends Thread {
        public Connector() {
        }
        
        public void run() {
            if( closing.get() )
                return;
                
            try {
                log.info( "Creating game client for:" + host + " " + port );
                client.connect( host, port );
                // Listeners are attached after connect but before start, so the connected event
                // that follows start is not missed.
                client.getClient().addClientStateListener(connectionObserver);
                client.getClient().addErrorListener(connectionObserver);
                
                // A close that arrived while connecting returns here without starting the client.
                if( closing.get() )
                    return;
                
                log.info("Starting client...");
                client.start();
                log.info("Client started.");
            } catch( IOException e ) {
                // A connect failure caused by closing is dropped rather than reported as an error.
                if( closing.get() )
                    return;
                log.error("Error connecting", e);
                // Re-enqueue to our render thread
                getApplication().enqueue(new Callable<Object>() {
                    public Object call() {
                        onError(e);
                        return null;
                    }
                });
            }
        }
    }
}
