/*
 * Wraps a jME network client with the fixed set of game services used to talk to the server. The
 * constructor fills a local service list; connect builds a RegisteringClient, optionally with
 * simulated TCP lag, registers RPC, RMI and then each listed service with it, and caches the
 * entity data. start then starts networking and close stops it only if it was started. Services
 * added or removed later go to the list and, once connected, to the client's service manager as
 * well. Lookups search the local list first, and getClientService falls back to the manager.
 */
package zenratia.client.net;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.base.ConnectorFactory;
import com.jme3.network.base.DefaultClient;
import com.jme3.network.base.TcpConnectorFactory;
import com.jme3.network.kernel.Connector;
import com.jme3.network.kernel.tcp.SocketConnector;
import com.jme3.network.kernel.udp.UdpConnector;
import com.jme3.network.service.ClientService;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.bpos.net.SharedObjectUpdater;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.EtherealClient;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.net.client.ChatClientService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.GameConstants;
import zenratia.client.ZenratiaConfig;
import zenratia.net.LagSimulator;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.CharacterClientService;
import zenratia.net.client.DataSessionClientService;
import zenratia.net.client.DestructibleSessionClientService;
import zenratia.net.client.GameSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the core client bits that we use while talking to 
 *  the game server.
 *
 */
public class GameClient {
 
    static Logger log = LoggerFactory.getLogger(GameClient.class);
    
    private Client client;
    private EntityData ed;
    
    /**
     * Copy-on-write so lookups can iterate while another thread adds or removes a service.
     */
    private final List<ClientService> services = new CopyOnWriteArrayList<ClientService>();
 
    public GameClient() {
    
        // The number passed to a service is the channel
        // to run that service on.
        services.add( new EntityDataClientService(1) );
        services.add( new AccountClientService() );
        services.add( new CharacterClientService() );
        services.add( new DataSessionClientService(2) );
        services.add( new DestructibleSessionClientService(3) );
        services.add( new ChatClientService(0) );
        services.add( new GameSessionClientService() );
        services.add( new WorldClientService(2) );
               
        services.add( new EtherealClient( GameConstants.OBJECT_PROTOCOL, 
                                          GameConstants.ZONE_GRID, 
                                          GameConstants.ZONE_RADIUS ) );       
        
        services.add( new SharedObjectUpdater() );
    }    
     
    public void connect( String host, int port ) throws IOException {
        log.info( "Connecting to:" + host + " " + port );
        
        // A missing or zero SimulatedClientLag.TCP setting selects the direct connection; any
        // other value routes reliable messages through a LagSimulator.
        Number simLag = ZenratiaConfig.getInstance().getStartupSetting("SimulatedClientLag.TCP", (Number)null);
        if( simLag == null || simLag.longValue() == 0 ) {
            InetAddress remoteAddress = InetAddress.getByName(host);
            // SocketConnector is the reliable TCP channel, UdpConnector the fast one, and the
            // factory makes any extra TCP channels the server names.
            client = new RegisteringClient(new SocketConnector(remoteAddress, port), new UdpConnector(remoteAddress, port),
                                           new TcpConnectorFactory(remoteAddress));
        } else {
            log.info("Simulating TCP lag:" + simLag.longValue());
            // The setting's value is passed straight to the simulator as its delay.
            LagSimulator lagSim = new LagSimulator("client", simLag.longValue());
            
            InetAddress remoteAddress = InetAddress.getByName(host);
            UdpConnector fast = new UdpConnector(remoteAddress, port);
            SocketConnector reliable = new SocketConnector(remoteAddress, port);
            client = new RegisteringClient(reliable, fast, new TcpConnectorFactory(remoteAddress)) {
                @Override
                public void close() {
                    // The lag simulator is closed along with the client.
                    lagSim.close();                    
                    super.close();
                }
                // Reliable messages are delayed through the lag simulator
                protected void dispatch( Message m ) {
                    // Only reliable messages are delayed; unreliable ones are dispatched at once,
                    // so only TCP traffic shows the simulated lag.
                    if( m.isReliable() ) {
                        lagSim.run( ()->{ super.dispatch(m); } );
                    } else {
                        super.dispatch(m);
                    }
                }               
            };
        }
        
        log.info("Adding services...");
        // RPC and RMI are registered ahead of every game service in the list, which are then added
        // in list order.
        client.getServices().addServices(new RpcClientService(), new RmiClientService());
        for( ClientService s : services ) {
            client.getServices().addService(s);
        }
 
        // Cached once per connect; getEntityData returns null until connect has run.
        ed = client.getServices().getService(EntityDataClientService.class).getEntityData();
    }
    
    public TimeSource getTimeSource() {
        // Needs connect first, since client is null until then.
        EtherealClient ec = client.getServices().getService(EtherealClient.class);
        return ec.getTimeSource();    
    }
    
    public Client getClient() {
        return client;
    }
    
    public EntityData getEntityData() {
        return ed;
    }
    
    public void start() {
        log.info("start()");
        // Needs connect first; calling it earlier throws because client is still null.
        client.start();
    }
    
    public void addService( ClientService service ) {
        // Before connect the service is only kept in the list, and connect registers it later;
        // after connect it is registered at once as well.
        if( services.add(service) && client != null ) {
            client.getServices().addService(service);
        }
    }
    
    public void removeService( ClientService service ) {
        // Only services in the local list are removed, so RPC and RMI, which live only in the
        // manager, stay registered.
        if( services.remove(service) && client != null ) {
            client.getServices().removeService(service);
        }
    }
    
    public <T extends Object> T getService( Class<T> type ) {
        return getService(type, false);
    }
    
    public <T extends Object> T getService( Class<T> type, boolean failOnMiss ) {
        // The first match in list order wins: asking for ClientService.class returns the
        // EntityDataClientService, since it was added first.
        for( ClientService s : services ) {
            if( type.isInstance(s) ) {
                return type.cast(s);
            }
        }
        
        if( failOnMiss ) {
            throw new IllegalArgumentException("Service not found of type:" + type );
        }
        return null;
    }
    
    public <T extends ClientService> T getClientService( Class<T> type ) {
        return getClientService(type, false);
    }
    
    public <T extends ClientService> T getClientService( Class<T> type, boolean failOnMiss ) {
        for( ClientService s : services ) {
            if( type.isInstance(s) ) {
                return type.cast(s);
            }
        }
        
        // Look into the service manager to see if it has it
        T result = client.getServices().<T>getService(type);
        if( result == null && failOnMiss ) {
            throw new IllegalArgumentException("Service not found of type:" + type );
        }
        return result;               
    }
 
    public void close() {
        log.info("close()");
        // A client that was connected but never started is left as is.
        if( client != null && client.isStarted() )
            client.close();
    }

    /**
     *  DefaultClient.start() sends the registration on every channel it has
     *  while its reader thread adds the extra channels the server names: a
     *  channel added meanwhile is registered twice, and the server then
     *  counts it twice and takes the connection as complete with another
     *  channel missing.  Here the extra channels wait for start() to finish.
     */
    private static class RegisteringClient extends DefaultClient {
        /**
         * Shared by start and configureChannels so neither runs while the other holds it.
         */
        private final Object startLock = new Object();

        public RegisteringClient( Connector reliable, Connector fast, ConnectorFactory connectorFactory ) {
            // Game name and version from HostedGameState are passed to DefaultClient to identify
            // the game to the server.
            super(HostedGameState.GAME_NAME, HostedGameState.GAME_VERSION, reliable, fast, connectorFactory);
        }

        @Override
        public void start() {
            synchronized( startLock ) {
                // Holding the lock for all of start makes a configureChannels call from the reader
                // thread wait until registration has gone out on the existing channels.
                super.start();
            }
        }

        @Override
        protected void configureChannels( long tempId, int[] ports ) {
            synchronized( startLock ) {
                // Channels the server names are added only after start has released the lock, so
                // each is registered once.
                super.configureChannels(tempId, ports);
            }
        }
    }
}
