package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.base.DefaultServer;
import com.jme3.network.base.KernelAdapter;
import com.jme3.network.kernel.Kernel;
import com.jme3.network.kernel.tcp.SelectorKernel;
import com.jme3.network.kernel.udp.UdpKernel;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.EnumSerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.ext.mphys.Position;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.server.AccountHostedService;
import standin.server.CharacterHostedService;
import standin.server.DataHostedService;
import standin.server.DestructibleHostedService;
import standin.server.GameSessionHostedService;
import standin.server.TimeHostedService;
import standin.server.WorldHostedService;
import zenratia.es.CharacterName;
import zenratia.es.ClothingInfo;
import zenratia.es.ContainerVolume;
import zenratia.es.CustomMapLine;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.es.ProtectedArea;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.VisionEffect;
import zenratia.es.WornBy;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.ClothingData;
import zenratia.world.WorldManager;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts a world in this process: a game server on the given port with the
 *  hosted service for each of the client's services, and the game systems
 *  that run on the server's game loop.  Detaching it stops the server and
 *  closes the world.
 */
public class HostedGameState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    /**
     *  Must match the game name and version that GameClient connects with.
     */
    public static final String GAME_NAME = "Zenratia";
    public static final int GAME_VERSION = 20251017;

    /**
     *  Components and values that cross the wire, registered with the serializer
     *  before the server starts.  The server sends its registrations to each
     *  client, so both sides use the same ids.
     */
    private static final Class[] COMPONENTS = {
            CharacterName.class, ClothingInfo.class, ContainerVolume.class, CustomMapLine.class,
            HairColor.class, ObjectName.class, ObjectTypeInfo.class, ObjectVolume.class,
            OwnedBy.class, ProtectedArea.class, Race.class, SkinColor.class, VisionEffect.class,
            WornBy.class, WorldAge.class, WorldSeed.class, SpawnPosition.class, Vec3d.class, Position.class
        };
    private static final Class[] SERIALIZABLES = {
            ShapeInfo.class, FabricTypeData.class, SwatchShapeData.class, ClothingData.class,
            CellArrayId.class, LeafId.class, LeafData.class, FluidData.class, LightData.class,
            LeafChangeEvent.class, TileId.class
        };

    private static final long CLOSE_WAIT_MS = 1000;

    private final WorldManager world;
    private final int port;
    private final String description;
    private final boolean singlePlayer;
    private final Supplier<String> tokenSupplier;
    private final GameSystemManager systems = new GameSystemManager();
    private GameLoop loop;
    private Server server;
    private List<Selector> channelSelectors = new ArrayList<>();
    private Runnable onStarted;
    private Consumer<Throwable> onStartupFailed;

    /**
     *  The token supplier gives the token that logs in the single player; null
     *  when the game is hosted for others.
     */
    public HostedGameState( WorldManager world, int port, String description, boolean singlePlayer,
                            Supplier<String> tokenSupplier ) {
        this.world = world;
        this.port = port;
        this.description = description;
        this.singlePlayer = singlePlayer;
        this.tokenSupplier = tokenSupplier;
    }

    /**
     *  Run on the render thread once the server is up.
     */
    public HostedGameState onStarted( Runnable onStarted ) {
        this.onStarted = onStarted;
        return this;
    }

    /**
     *  Run on the render thread with the error when the server could not start.
     */
    public HostedGameState onStartupFailed( Consumer<Throwable> onStartupFailed ) {
        this.onStartupFailed = onStartupFailed;
        return this;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public WorldManager getWorldManager() {
        return world;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public int getPort() {
        return port;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected void initialize( Application app ) {
        log.info("Hosting:" + world + " on port:" + port + " (" + description + ")");
        try {
            startServer();
        } catch( IOException | RuntimeException e ) {
            log.error("Error starting hosted game on port:" + port, e);
            if( onStartupFailed != null ) {
                app.enqueue(() -> onStartupFailed.accept(e));
            }
            return;
        }
        if( onStarted != null ) {
            app.enqueue(onStarted);
        }
    }

    protected void startServer() throws IOException {
        // A server hosted earlier in this process left the registrations locked
        Serializer.setReadOnly(false);
        server = new DefaultServer(GAME_NAME, GAME_VERSION, new ReleasingKernel(port), new UdpKernel(port));

        // Registered after the server registered its registrations message: a
        // client registers that message first too, so both give it the same id
        for( Class type : COMPONENTS ) {
            register(type, new FieldSerializer());
        }
        for( Class type : SERIALIZABLES ) {
            register(type, null);
        }
        // Character data and clothing cells
        register(EntityComponent[].class, new ArraySerializer());
        register(Object[].class, new ArraySerializer());
        register(CellArray.class, new CellArray.CellArraySerializer());
        // The map's tile requests
        register(TerrainImageType.class, new EnumSerializer());
        register(Resolution.class, new EnumSerializer());
        register(float[].class, new ArraySerializer());
        // Channels 0 to 3 that the client's services use
        for( int i = 1; i <= 4; i++ ) {
            server.addChannel(port + i);
        }
        EntityDataHostedService entityHost
            = new EntityDataHostedService(1, (ObservableEntityData)world.getEntityData());
        TimeHostedService timeHost = new TimeHostedService();
        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         entityHost,
                                         new ChatHostedService(0),
                                         new AccountHostedService(world, tokenSupplier),
                                         new CharacterHostedService(world),
                                         new DataHostedService(2),
                                         new DestructibleHostedService(3),
                                         new GameSessionHostedService(),
                                         new WorldHostedService(world, 2),
                                         timeHost);
        systems.addSystem(new HostUpdates(entityHost, timeHost));
        server.start();
        channelSelectors = channelSelectors((DefaultServer)server);

        loop = new GameLoop(systems);
        loop.start();
    }

    /**
     *  Registering a class again adds it once more to the registrations that
     *  every client is sent, so a process that hosts again skips those it has.
     */
    private static void register( Class type, Serializer serializer ) {
        if( Serializer.getExactSerializerRegistration(type) == null ) {
            if( serializer == null ) {
                Serializer.registerClass(type);
            } else {
                Serializer.registerClass(type, serializer);
            }
        }
    }

    @Override
    protected void cleanup( Application app ) {
        log.info("Stopping hosting of:" + world);
        if( loop != null ) {
            loop.stop();
        }
        if( server != null && server.isRunning() ) {
            // Closing the server alone leaves the clients' sockets open: the
            // connections are closed first and given a moment to send that
            for( HostedConnection conn : server.getConnections() ) {
                conn.close("The host stopped hosting.");
            }
            long end = System.currentTimeMillis() + CLOSE_WAIT_MS;
            while( !server.getConnections().isEmpty() && System.currentTimeMillis() < end ) {
                try {
                    Thread.sleep(10);
                } catch( InterruptedException e ) {
                    break;
                }
            }
            server.close();
            for( Selector selector : channelSelectors ) {
                try {
                    selector.close();
                } catch( IOException e ) {
                    log.warn("Error releasing a channel port", e);
                }
            }
        }
        world.close();
        Serializer.setReadOnly(false);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    /**
     *  The game port's kernel.  SpiderMonkey's selector thread can end (busy
     *  at the close, or on an error) without the select that releases the
     *  closed listening socket, which then keeps the port for the life of the
     *  process; once the thread has ended, the close makes that select itself.
     */
    private static class ReleasingKernel extends SelectorKernel {
        public ReleasingKernel( int port ) throws IOException {
            super(port);
        }

        @Override
        protected SelectorThread createSelectorThread() {
            return new SelectorThread() {
                @Override
                public void close() throws IOException, InterruptedException {
                    super.close();
                    wakeupSelector();
                    select();
                }
            };
        }
    }

    /**
     *  The selectors of the extra channels' kernels.  SpiderMonkey makes those
     *  kernels itself, so they can't be ReleasingKernels: closing their
     *  selectors after the server releases those ports instead.
     */
    private static List<Selector> channelSelectors( DefaultServer server ) {
        List<Selector> result = new ArrayList<>();
        try {
            Field channels = DefaultServer.class.getDeclaredField("channels");
            Field thread = SelectorKernel.class.getDeclaredField("thread");
            Field selector = thread.getType().getDeclaredField("selector");
            channels.setAccessible(true);
            thread.setAccessible(true);
            selector.setAccessible(true);
            for( Object channel : (List<?>)channels.get(server) ) {
                Kernel kernel = ((KernelAdapter)channel).getKernel();
                if( kernel.getClass() == SelectorKernel.class ) {
                    result.add((Selector)selector.get(thread.get(kernel)));
                }
            }
        } catch( ReflectiveOperationException e ) {
            log.warn("Channel ports can't be released", e);
        }
        return result;
    }

    /**
     *  Sends the entity changes and the time to the clients each frame of the
     *  game loop.
     */
    private static class HostUpdates extends AbstractGameSystem {
        private final EntityDataHostedService entityHost;
        private final TimeHostedService timeHost;

        public HostUpdates( EntityDataHostedService entityHost, TimeHostedService timeHost ) {
            this.entityHost = entityHost;
            this.timeHost = timeHost;
        }

        @Override
        protected void initialize() {
        }

        @Override
        public void update( SimTime time ) {
            entityHost.sendUpdates();
            timeHost.update();
        }

        @Override
        protected void terminate() {
        }
    }
}
