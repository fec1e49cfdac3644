/*
 * Headless integration tests that enter a single-player world the way the lobby's Play does, then
 * check what the client draws and how it recovers. Each test loads the world made once in
 * settings, and startSinglePlayer starts the Game app on the first call, hosts the world and logs
 * in. It then creates a character, and enter runs the play transition and the WorldPreloader job.
 * On success enter attaches a GameSessionState; otherwise it triggers the failure transition.
 * Scene-graph helpers run through game.call, and every wait goes through Game.waitFor, so an app
 * error fails the test at once. Port 8969 must be free.
 */
package zenratia.client.net;

import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Position;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.ConfigurationState;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.HeadlessWorldApp;
import zenratia.client.MainMenuState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.PostProcessingState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.sound.SoundState;
import zenratia.client.view.object.Model;
import zenratia.client.view.object.ModelViewState;
import zenratia.es.Race;
import zenratia.es.VisionEffect;
import zenratia.net.CharacterSession;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  Entering the world (what the lobby's Play does, without the lobby's
 *  screen) through the real NetworkState, hosted server, WorldPreloader and
 *  GameSessionState, headless, in single player.
 */
public class EnterWorldJobsTest {

    /**
     * Static, so every test shares one temporary directory holding the world made in settings.
     */
    @TempDir
    static File root;

    /**
     * Only the world's description is kept; each test opens a fresh WorldManager on the same files
     * through loadWorld.
     */
    static WorldInfo info;

    /**
     * JUnit makes a new instance per test by default, so this is null at the start of each test
     * and is set by the first startSinglePlayer call.
     */
    Game game;

    @BeforeAll
    static void settings() throws Exception {
        // A settings directory given from outside is kept; otherwise the states write their
        // settings to a fresh temporary directory.
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("zenratia-settings").toString());
        }
        // The world is made once with seed 42 and closed here, so the tests reopen it from disk.
        WorldManager world = WorldManager.createWorld(new WorldLibrary(root).createWorldInfo("Walkland", WorldFractalFactory.CONTINENTS, 42));
        info = world.getInfo();
        world.close();
    }

    @AfterEach
    void stop() {
        // Null when a test failed before startSinglePlayer made the app.
        if( game != null ) {
            game.stop(true);
        }
    }

    /**
     * Attaches the client states next to the test network state, records errors reported by the
     * app and makes every wait fail fast on them.
     */
    static class Game extends HeadlessWorldApp {
        final ConnectJobsTest.TestNetworkState network = new ConnectJobsTest.TestNetworkState();
        /**
         * Volatile so the test thread, polling in check, sees an error stored on another thread.
         */
        volatile Throwable error;

        @Override
        public void simpleInitApp() {
            super.simpleInitApp();
            stateManager.attachAll(new ConfigurationState(), new GameSettingsState(), new SoundState(), new PerspectiveGuiState(),
                                   new MessageState(), new PostProcessingState(),
                                   new JobState("regularWorkers", 2, 1), new JobState("priorityWorkers", 2, 1),
                                   new JobState("backgroundWorkers", 1, 1), network, new ConnectJobsTest.Menu());
        }

        @Override
        public void handleError( String message, Throwable t ) {
            // The last error is kept so the next check turns it into a test failure.
            t.printStackTrace();
            error = t;
        }

        <T extends com.jme3.app.state.AppState> T state( Class<T> type ) {
            return stateManager.getState(type);
        }

        void check() {
            if( error != null ) {
                // Wrapping keeps the app's exception as the cause of the test failure.
                throw new AssertionError(error);
            }
        }

        @Override
        public void waitFor( String what, java.util.function.BooleanSupplier condition ) throws Exception {
            // check runs before each test of the condition, so a wait ends with the app's error
            // rather than waiting out its time.
            super.waitFor(what, () -> {
                check();
                return condition.getAsBoolean();
            });
        }
    }

    /** Starts single player on the world up to the lobby and makes a character (as the lobby does). */
    EntityId startSinglePlayer( WorldManager world ) throws Exception {
        // Checked before starting, so a busy port gives this clear message rather than a later
        // connection failure.
        assertTrue(ConnectJobsTest.singlePlayerPortFree(), "single player port 8969 in use");
        // A second call in the same test, as after exit, reuses the running app and only hosts the
        // world again.
        if( game == null ) {
            game = new Game();
            AppSettings settings = new AppSettings(true);
            // No audio renderer is set for the headless run.
            settings.setAudioRenderer(null);
            settings.setFrameRate(60);
            game.setSettings(settings);
            game.setShowSettings(false);
            game.start(JmeContext.Type.Headless);
            // startSinglePlayer is only called once the network state has been initialized.
            game.waitFor("the states", () -> game.network.isInitialized());
        }
        game.run(() -> game.network.startSinglePlayer(world, null));
        // The machine has no current state until its first transition, hence the null test before
        // reading the id.
        game.waitFor("the lobby", () -> game.network.machine.getCurrentState() != null
                                        && NetworkState.STATE_LOGGED_IN.equals(game.network.machine.getCurrentState().getId()));
        ConnectionState conn = game.call(() -> game.state(ConnectionState.class));
        // The character is made straight through the CharacterSession service, as the lobby does,
        // and its id is returned for enter.
        return conn.getService(CharacterSession.class).createCharacter("Tester", Race.create("human-male", conn.getEntityData()));
    }

    /** As LobbyState.play(): the play transition, the preloader, then the game session or the failure. */
    Object[] enter( EntityId character ) throws Exception {
        // One-element array so the onDone lambda can hand back the outcome; it stays null until
        // the preloader finishes.
        Object[] result = new Object[1];
        game.run(() -> {
            game.network.machine.trigger("play", character.toString());
            WorldPreloader preloader = new WorldPreloader(character, game.state(ConnectionState.class));
            preloader.onDone(error -> {
                // "ok" marks success so callers can compare with assertEquals; otherwise the
                // Throwable itself is returned.
                result[0] = error == null ? "ok" : error;
                if( error != null ) {
                    // On failure the machine's failure transition is triggered and no session is
                    // attached; aFailedEntryReturnsToTheLobbyWithItsMessage checks that this
                    // brings back the lobby with the message.
                    game.network.machine.trigger("failure", error);
                    return;
                }
                // The game session is attached only after the preloader succeeds, and is given
                // that preloader.
                game.getStateManager().attach(new GameSessionState(preloader, true));
            });
            // The preloader runs as a job on a JobState, and onDone fires when it ends.
            game.state(JobState.class).execute(preloader, 0);
        });
        game.waitFor("the preloader", () -> result[0] != null);
        // check again, since an app error may have been recorded while the preloader reported.
        game.check();
        return result;
    }

    /** The leaves drawn: the leaf nodes under the world view root that hold block geometry (render thread). */
    Set<String> leaves() {
        Set<String> result = new TreeSet<>();
        // Null until the world view is attached, giving an empty set.
        Spatial view = game.getRootNode().getChild("WorldViewRoot");
        if( view != null ) {
            for( Spatial leaf : ((Node)view).getChildren() ) {
                // Only child nodes that hold something count, so empty leaf nodes are not reported
                // as drawn.
                if( leaf instanceof Node && ((Node)leaf).getQuantity() > 0 ) {
                    result.add(leaf.getName());
                }
            }
        }
        return result;
    }

    Set<String> drawnLeaves() throws Exception {
        return game.call(this::leaves);
    }

    WorldManager loadWorld() throws Exception {
        return WorldManager.loadWorld(new WorldLibrary(root).loadWorldInfo(info.getDirectory()));
    }

    void waitForLeaves( String what, Set<String> notThese ) throws Exception {
        game.waitFor(what, () -> {
            Set<String> drawn = leaves();
            // Leaves in notThese are removed first, so after a move only newly drawn leaves count;
            // more than 20 of them are needed.
            drawn.removeAll(notThese);
            return drawn.size() > 20;
        });
    }

    @Test
    void playDrawsTheTerrainAroundTheSpawnAndMovingDrawsMore() throws Exception {
        WorldManager world = loadWorld();
        EntityId character = startSinglePlayer(world);
        assertEquals("ok", enter(character)[0]);
        Vec3d spawn = world.getInfo().getSpawnPoint();
        assertNotNull(world.getEntityData().getComponent(character, VisionEffect.class));

        // The terrain is drawn around the avatar at the spawn, with the block materials, fogged
        waitForLeaves("the terrain", Set.of());
        // The avatar must stand at the spawn point within 0.01.
        assertEquals(0, spawn.distance(game.call(() -> game.state(zenratia.client.view.AvatarState.class).getPosition())), 0.01);
        Set<String> first = drawnLeaves();
        // The leaf holding the block just below the spawn must be among those drawn.
        assertTrue(first.contains("leafNode:" + LeafId.fromWorld(spawn.add(0, -1, 0))), "" + first);
        Material grass = game.call(() -> game.state(GameSessionState.class).getBlockMaterials().get("grass"));
        assertEquals("grass", grass.getName());
        assertEquals(Boolean.TRUE, grass.getParam("UseFog").getValue());

        // A leaf the server changes is drawn again
        BlockingQueue<LeafChangeEvent> changes = new LinkedBlockingQueue<>();
        game.call(() -> game.state(ConnectionState.class).getService(WorldClientService.class)).addLeafChangeListener(changes::add);
        // Clearing the cell under the spawn to 0 on the server changes that leaf, which must reach
        // the client as a change event within 30 seconds.
        world.getWorld().setCell((int)spawn.x, (int)spawn.y - 1, (int)spawn.z, 0);
        assertEquals(LeafId.fromWorld(spawn.add(0, -1, 0)), changes.poll(30, TimeUnit.SECONDS).getLeafId());

        // Moving the camera (as MovementState does) draws other leaves and drops those behind
        game.run(() -> game.getCamera().setLocation(game.getCamera().getLocation().add(new Vector3f(400, 0, 0))));
        waitForLeaves("the terrain ahead", first);
        Set<String> second = drawnLeaves();
        // Intersecting with the first set keeps only leaves still drawn from before the move; it
        // must be empty, so every earlier leaf was dropped.
        second.retainAll(first);
        assertTrue(second.isEmpty(), "still drawn:" + second);
        game.check();
    }

    @Test
    void enteringRecordsTheLastGame() throws Exception {
        WorldManager world = loadWorld();
        enter(startSinglePlayer(world));
        // Both sides are made absolute, so a relative and an absolute form of the same directory
        // compare equal.
        assertEquals(new File(world.getInfo().getDirectory()).getAbsolutePath(),
                     new File(game.call(() -> game.state(ConfigurationState.class).getGameInfo("lastGame").worldDir)).getAbsolutePath());
    }

    @Test
    void exitBringsBackTheMenuAndEnteringAgainWorks() throws Exception {
        WorldManager world = loadWorld();
        EntityId character = startSinglePlayer(world);
        enter(character);
        waitForLeaves("the terrain", Set.of());
        game.run(() -> game.state(GameSessionState.class).exit());
        game.waitFor("the menu", () -> game.state(GameSessionState.class) == null && game.state(HostedGameState.class) == null
                                       && game.state(MainMenuState.class).isEnabled());
        Thread.sleep(500);

        // The world is loaded again and the same character id is entered, so it must still be
        // valid in the reloaded world.
        startSinglePlayer(loadWorld());
        assertEquals("ok", enter(character)[0]);
        waitForLeaves("the terrain again", Set.of());
    }

    @Test
    void aFailedEntryReturnsToTheLobbyWithItsMessage() throws Exception {
        WorldManager world = loadWorld();
        startSinglePlayer(world);
        // A bare entity not made through CharacterSession, which the preloader must reject with
        // the message checked below.
        EntityId stranger = world.getEntityData().createEntity();
        Object error = enter(stranger)[0];
        assertTrue(error instanceof Throwable && String.valueOf(error).contains("Not a character of this player"), "" + error);
        // Success needs both the logged-in state again and an option panel showing.
        game.waitFor("the lobby", () -> NetworkState.STATE_LOGGED_IN.equals(game.network.machine.getCurrentState().getId())
                                        && game.state(com.simsilica.lemur.OptionPanelState.class).getCurrent() != null);
        assertTrue(game.call(() -> game.state(com.simsilica.lemur.OptionPanelState.class).getCurrent().getMessage())
                       .contains("Not a character of this player"));
    }

    @Test
    void aSecondProgramJoinsWhileThePlayerIsInTheWorld() throws Exception {
        WorldManager world = loadWorld();
        enter(startSinglePlayer(world));
        waitForLeaves("the terrain", Set.of());
        // The game loop sends the time meanwhile: a joiner must have the classes before it
        Process p = new ProcessBuilder(new java.io.File(System.getProperty("java.home"), "bin/java").getPath(),
                                       "-D" + ZenratiaConfig.SETTINGS_DIR_PROPERTY + "=" + new java.io.File(root, "joiner"),
                                       "-cp", System.getProperty("java.class.path"),
                                       ConnectJobsTest.JoinProgram.class.getName(), "8969")
                                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // readAllBytes blocks until the joiner's output stream closes, normally when that process
        // exits.
        String out = new String(p.getInputStream().readAllBytes());
        // The joiner must have logged in and seen the world name in its output.
        assertTrue(out.contains("true Logged in as:erin") && out.contains("World:Walkland"), out);
    }

    @Test
    void charactersAreDrawnWhereTheirEntitiesAre() throws Exception {
        WorldManager world = loadWorld();
        EntityId avatar = startSinglePlayer(world);
        assertEquals("ok", enter(avatar)[0]);
        EntityData sed = world.getEntityData();
        // Another character beside the player, as another player's avatar stands
        Vec3d spawn = world.getInfo().getSpawnPoint();
        Vec3d at = spawn.add(3, 0, 2);
        EntityId other = sed.createEntity();
        // The new entity gets the avatar's shape and a position 3 units along x and 2 along z from
        // the spawn.
        sed.setComponents(other, sed.getComponent(avatar, ShapeInfo.class), new Position(at));
        game.waitFor("both models, painted", () -> game.state(ModelViewState.class) != null
                                                  && painted(avatar) && painted(other));
        // The corner is the spawn rounded down to a multiple of 32 in x and z, with y 0; for
        // example, x = 45.5 gives floor(1.42) * 32 = 32, and x = -5 gives floor(-0.16) * 32 = -32.
        Vec3d corner = new Vec3d(Math.floor(spawn.x / 32) * 32, 0, Math.floor(spawn.z / 32) * 32);
        // The model's local translation must be its world position relative to that corner.
        assertEquals(at.subtract(corner).toVector3f(), game.call(() -> models().get(other).getNode().getLocalTranslation()));

        // The node is taken before removal so the test can later check it was detached.
        Node node = game.call(() -> models().get(other).getNode());
        sed.removeEntity(other);
        // Removing the entity must drop its model from the map and detach its node, while the
        // avatar's model stays.
        game.waitFor("its model gone", () -> !models().containsKey(other) && node.getParent() == null);
        assertTrue(game.call(() -> models().containsKey(avatar)));
    }

    @SuppressWarnings("unchecked")
    Map<EntityId, Model> models() {
        try {
            // The private models map of ModelViewState is read by reflection.
            return (Map<EntityId, Model>)ConnectJobsTest.field(ModelViewState.class, null, "models").get(game.state(ModelViewState.class));
        } catch( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    /** True when the entity's model is built with its skin and clothing painted (render thread). */
    boolean painted( EntityId id ) {
        Model model = models().get(id);
        // One-element array so the traversal lambda can set the flag.
        boolean[] found = new boolean[1];
        if( model != null ) {
            model.getNode().depthFirstTraversal(s -> {
                if( s instanceof com.jme3.scene.Geometry ) {
                    Material m = ((com.jme3.scene.Geometry)s).getMaterial();
                    MatParamTexture t = m.getTextureParam("DiffuseMap");
                    // A model counts as painted once any geometry has a material named SkinGrid
                    // with a DiffuseMap texture.
                    found[0] |= "SkinGrid".equals(m.getName()) && t != null;
                }
            });
        }
        return found[0];
    }
}
