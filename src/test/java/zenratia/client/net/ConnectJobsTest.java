/*
 * Starts one or two headless programs and drives NetworkState's single-player, hosting and joining
 * jobs against a live server on loopback ports. Program wraps one SimpleApplication. Its call, run
 * and waitFor methods run work on that program's render thread, and any error caught by
 * handleError is rethrown in the test thread. TestNetworkState captures the state machine and,
 * unless realLobby is set, puts a title-only lobby in place of the real one; Menu is a main menu
 * with no GUI. Port helpers find a base port with its next four ports free. After each test both
 * programs are stopped and the lag setting is removed.
 */
package zenratia.client.net;

import com.jme3.app.SimpleApplication;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.event.KeyInterceptState;
import com.simsilica.lemur.event.MouseAppState;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.focus.FocusManagerState;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.ConfigurationState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.client.PostProcessingState;
import zenratia.client.GameSettingsState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ZenratiaConfig;
import zenratia.net.AccountSession;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The connect jobs through the real NetworkState, HostedGameState and client
 *  services, headless, with a real server on loopback: single player,
 *  hosting, joining (with account creation, a wrong password and the lag
 *  simulator) and a host that does not answer.
 */
public class ConnectJobsTest {

    @TempDir
    File root;

    private Program host;
    private Program joiner;

    @BeforeAll
    static void settings() throws Exception {
        // Sets a temporary settings folder once for the class, and only when none was given from
        // outside; AppearancePreviewTest calls this too.
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY,
                               Files.createTempDirectory("zenratia-settings").toString());
        }
    }

    @AfterEach
    void stop() {
        // The lag setting lives in the shared config instance, so it is removed to keep it from
        // later tests in the same JVM.
        ZenratiaConfig.getInstance().getStartupSettings().remove("SimulatedClientLag.TCP");
        // The joiner is stopped before the host; either field is null when a test made no such
        // program.
        for( Program p : new Program[] { joiner, host } ) {
            if( p != null ) {
                p.app.stop(true);
            }
        }
    }

    /**
     *  Keeps the state machine the NetworkState builds, and gives it a lobby
     *  without the character editor unless realLobby is set.
     */
    static class TestNetworkState extends NetworkState {
        StateMachine<String, String> machine;
        /** Keeps the real LobbyState (the lobby jobs). */
        boolean realLobby;

        @Override
        protected StateMachine<String, String> configureRemotePlayerFsm() {
            machine = super.configureRemotePlayerFsm();
            return machine;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends com.jme3.app.state.AppState> T addChild( T state ) {
            // When the NetworkState adds a LobbyState and realLobby is false, a TestLobby on the
            // same machine is added in its place.
            if( state instanceof LobbyState && !realLobby ) {
                return (T)super.addChild(new TestLobby(machine));
            }
            return super.addChild(state);
        }
    }

    /** The lobby with only its title: setPlayer() and updateInfo() are the real ones. */
    static class TestLobby extends LobbyState {
        TestLobby( StateMachine<String, String> fsm ) {
            super(false, fsm);
        }

        @Override
        protected void initialize( com.jme3.app.Application app ) {
            try {
                // A placeholder title is put in the private label. lobbyWorldName() waits until
                // the label reads something else, which shows that updateInfo() ran.
                field(LobbyState.class, this, "worldName").set(this, new Label("World Name"));
            } catch( Exception e ) {
                throw new RuntimeException(e);
            }
        }

        /**
         * This and the other empty lifecycle overrides keep the lobby from building any GUI or
         * view; only the label exists.
         */
        @Override
        protected void cleanup( com.jme3.app.Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        public void update( float tpf ) {
        }

        @Override
        protected void onDisable() {
        }
    }

    /** The main menu as the NetworkState sees it: only enabled and disabled. */
    static class Menu extends MainMenuState {
        /**
         * No attach or init work is done, so only the enabled flag changes, and the tests wait on
         * that flag.
         */
        @Override
        public void stateAttached( com.jme3.app.state.AppStateManager stateManager ) {
        }

        @Override
        protected void initialize( com.jme3.app.Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }
    }

    /** One headless game program with the states the connect jobs use. */
    static class Program {
        final TestNetworkState network = new TestNetworkState();
        final SimpleApplication app;
        /**
         * Set on the render thread by handleError and read by the test thread in call(), hence
         * volatile.
         */
        volatile AssertionError error;

        Program() throws Exception {
            app = new SimpleApplication(new GuiState(), new OptionPanelState(), new ProgressState(), new PostProcessingState(),
                                        new ConfigurationState(), new GameSettingsState(), new PerspectiveGuiState(),
                                        new MessageState(), new JobState(2), new JobState("regularWorkers", 2, 1),
                                        new JobState("priorityWorkers", 2, 1), new JobState("backgroundWorkers", 1, 1),
                                        network, new Menu()) {
                @Override
                public void handleError( String message, Throwable t ) {
                    // Kept for the test to fail with
                    t.printStackTrace();
                    // Kept rather than thrown, so the next call() fails the test from the test
                    // thread with this message and cause.
                    error = new AssertionError(message, t);
                }

                @Override
                public void simpleInitApp() {
                    // After the standard Lemur init, reflection fills the private popup, focus and
                    // key interceptor fields and attaches those states, so screens can show popups
                    // and take focus without input.
                    GuiGlobals.initialize(this);
                    // Lemur makes no popup, focus and key states without input (headless)
                    try {
                        PopupState popups = new PopupState();
                        FocusManagerState focus = new FocusManagerState();
                        field(GuiGlobals.class, GuiGlobals.getInstance(), "popupState").set(GuiGlobals.getInstance(), popups);
                        field(GuiGlobals.class, GuiGlobals.getInstance(), "focusState").set(GuiGlobals.getInstance(), focus);
                        stateManager.attachAll(popups, focus, new AnimationState(), new MouseAppState(this));
                        field(GuiGlobals.class, GuiGlobals.getInstance(), "keyInterceptor")
                            .set(GuiGlobals.getInstance(), new KeyInterceptState(this));
                    } catch( Exception e ) {
                        throw new RuntimeException(e);
                    }
                    BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
                    GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
                }
            };
            AppSettings settings = new AppSettings(true);
            settings.setAudioRenderer(null);
            // Caps the headless loop at 60 frames a second.
            settings.setFrameRate(60);
            app.setSettings(settings);
            app.setShowSettings(false);
            app.start(JmeContext.Type.Headless);
            // The constructor returns only once the network state is initialized, so callers can
            // enqueue jobs at once.
            waitFor("the states", () -> network.isInitialized());
        }

        /** The call must not return null. */
        <T> T call( Callable<T> call ) throws Exception {
            // A failure from earlier render work is reported before any new task is queued.
            if( error != null ) {
                throw error;
            }
            // Waits at most 60 seconds; after that get() throws a TimeoutException.
            return app.enqueue(call).get(60, TimeUnit.SECONDS);
        }

        void run( Runnable r ) throws Exception {
            // A task that returns null times out in jME
            call(() -> {
                r.run();
                // A constant non-null result keeps the task from looking like a timeout.
                return true;
            });
        }

        void waitFor( String what, BooleanSupplier condition ) throws Exception {
            long end = System.currentTimeMillis() + 60000;
            // The condition is checked on the render thread every 20 ms. After 60 seconds the
            // failure names what was awaited and the current machine state.
            while( !call(() -> condition.getAsBoolean()) ) {
                if( System.currentTimeMillis() > end ) {
                    throw new AssertionError("Timed out waiting for:" + what + " in state:" + current());
                }
                Thread.sleep(20);
            }
        }

        String current() {
            StateMachine<String, String>.State s = network.machine.getCurrentState();
            // Null while the machine has not started.
            return s == null ? null : s.getId();
        }

        <T extends com.jme3.app.state.AppState> T state( Class<T> type ) {
            return app.getStateManager().getState(type);
        }

        String shownError() throws Exception {
            return call(() -> {
                OptionPanel panel = state(OptionPanelState.class).getCurrent();
                // An empty string when no panel is shown, so startsWith checks fail with a
                // readable message.
                return panel == null ? "" : panel.getTitle() + ": " + panel.getMessage();
            });
        }

        /** Types into the fields of the login or account screen and calls its method. */
        void submit( Object screen, String method, String user, String password ) throws Exception {
            run(() -> {
                try {
                    // The two private fields are looked up on the screen's own runtime class,
                    // since getDeclaredField does not search superclasses.
                    for( String name : new String[] { "userField", "passwordField" } ) {
                        TextField f = field(screen, name);
                        f.setText(f instanceof PasswordField ? password : user);
                    }
                    // Invokes the screen's no-argument method by name, e.g. "login" or "create".
                    screen.getClass().getDeclaredMethod(method).invoke(screen);
                } catch( Exception e ) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field( Object o, String name ) throws Exception {
        // Unchecked: a wrong T only fails with a ClassCastException where the caller uses the
        // value.
        return (T)field(o.getClass(), o, name).get(o);
    }

    static Field field( Class<?> type, Object o, String name ) throws Exception {
        // Only fields declared on exactly this class are found, which is why callers pass
        // LobbyState.class for the TestLobby.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Binds each of port to port+4 in turn and returns false on the first that fails; for 8969 it
     * checks 8969 to 8973.
     */
    static boolean portsFree( int port ) {
        for( int i = 0; i < 5; i++ ) {
            try( ServerSocket s = new ServerSocket(port + i) ) {
                s.setReuseAddress(true);
            } catch( Exception e ) {
                return false;
            }
        }
        return true;
    }

    /** Waits up to thirty seconds for a host closed by an earlier test to free 8969. */
    static boolean singlePlayerPortFree() throws InterruptedException {
        // At most 150 tries 200 ms apart, which is 30 seconds.
        for( int i = 0; i < 150 && !portsFree(8969); i++ ) {
            Thread.sleep(200);
        }
        return portsFree(8969);
    }

    /** A port with the four channel ports after it free too. */
    static int freePort() throws Exception {
        // Asks the OS for any free port, closes it, then keeps it only if it and its next four
        // ports are free. Below 65000 keeps port+4 within 65535; after 20 misses the test fails.
        for( int i = 0; i < 20; i++ ) {
            int port;
            try( ServerSocket s = new ServerSocket(0) ) {
                port = s.getLocalPort();
            }
            if( port < 65000 && portsFree(port) ) {
                return port;
            }
        }
        throw new AssertionError("No free ports");
    }

    WorldManager createWorld( String name ) {
        // The library is rooted in this test's temporary folder, and the world uses the continents
        // fractal with seed 42.
        WorldLibrary library = new WorldLibrary(root);
        return WorldManager.createWorld(library.createWorldInfo(name, WorldFractalFactory.CONTINENTS, 42));
    }

    /** The lobby is on, with the title LobbyState.updateInfo() gave it. */
    String lobbyWorldName( Program p ) throws Exception {
        p.waitFor("the lobby title", () -> {
            try {
                // The label is private in LobbyState, so it is read by reflection.
                return !"World Name".equals(((Label)field(LobbyState.class, p.state(LobbyState.class), "worldName").get(p.state(LobbyState.class))).getText());
            } catch( Exception e ) {
                throw new RuntimeException(e);
            }
        });
        return p.call(() -> {
            assertTrue(p.state(LobbyState.class).isEnabled());
            return ((Label)field(LobbyState.class, p.state(LobbyState.class), "worldName").get(p.state(LobbyState.class))).getText();
        });
    }

    @Test
    void singlePlayerReachesTheLobbyAndExitsToTheMenu() throws Exception {
        assertTrue(singlePlayerPortFree(), "single player port 8969 in use");
        WorldManager world = createWorld("Testland");
        // The expected player name is the OS user name, then "@", then the host a new NetworkState
        // reports.
        String userId = System.getProperty("user.name") + "@" + new NetworkState().getHost();

        host = new Program();
        host.run(() -> {
            host.state(MainMenuState.class).setEnabled(false);
            host.network.startSinglePlayer(world, null);
        });
        host.waitFor("the lobby", () -> NetworkState.STATE_LOGGED_IN.equals(host.current()));
        assertEquals("World: Testland", lobbyWorldName(host));
        // The player entity was made the first time, with the host's user id
        EntityId player = host.call(() -> host.state(ConnectionState.class).getService(AccountSession.class).getUserEntity());
        assertEquals(userId, host.call(() -> world.getName(player)));
        // The client's service lookup falls back to the connection's own services
        GameClient client = field(host.state(ConnectionState.class), "client");
        assertNotNull(client.getClientService(RmiClientService.class));

        host.run(() -> host.network.trigger(NetworkState.T_EXIT));
        host.waitFor("the menu", () -> host.state(HostedGameState.class) == null
                                       && host.state(MainMenuState.class).isEnabled());
        // Half a second passes before the test checks that the server released 8969.
        Thread.sleep(500);
        assertTrue(portsFree(8969), "the server stopped");
    }

    @Test
    void aWorldThatFailsToStartShowsStartupError() throws Exception {
        int port = freePort();
        WorldManager world = createWorld("Busy");
        // Holding the port keeps the hosted server from binding it. The job then fails, shows
        // "Startup Error", removes HostedGameState and turns the menu back on.
        try( ServerSocket busy = new ServerSocket(port) ) {
            host = new Program();
            host.run(() -> host.network.startHosting(world, port, "busy"));
            host.waitFor("the error", () -> host.state(OptionPanelState.class).getCurrent() != null);
            assertTrue(host.shownError().startsWith("Startup Error"), host.shownError());
            assertTrue(host.call(() -> host.state(HostedGameState.class) == null));
            assertTrue(host.call(() -> host.state(MainMenuState.class).isEnabled()));
        }
    }

    /**
     *  Hosts the world in one program and connects to it from another, up to
     *  the login screen.  Returns the time from connect to the login screen.
     */
    long joinToLogin( WorldManager world ) throws Exception {
        int port = freePort();
        host = new Program();
        host.run(() -> {
            host.state(MainMenuState.class).setEnabled(false);
            host.network.startHosting(world, port, "test host");
        });
        // The host counts as hosting once HostManagementState is attached.
        host.waitFor("hosting", () -> host.state(HostManagementState.class) != null);

        joiner = new Program();
        joiner.run(() -> joiner.state(MainMenuState.class).setEnabled(false));
        // Timing starts just before connect and ends when the login screen is reached.
        long start = System.nanoTime();
        joiner.run(() -> joiner.network.connect("127.0.0.1", port, ok -> {}));
        joiner.waitFor("the login screen", () -> NetworkState.STATE_LOGGING_IN.equals(joiner.current()));
        return System.nanoTime() - start;
    }

    /**
     *  Hosts a world in one program and joins it from another: create an
     *  account, a wrong password, then the right one, through the login and
     *  account screens.  Returns the time from connect to the login screen.
     */
    long hostAndJoin() throws Exception {
        WorldManager world = createWorld("Shared");
        long toLogin = joinToLogin(world);
        LoginState login = joiner.call(() -> joiner.state(LoginState.class));
        CreateAccountState create = joiner.call(() -> joiner.state(CreateAccountState.class));

        // An unknown user
        joiner.submit(login, "login", "carol", "secret");
        // A refusal returns to LOGGING_IN, where the machine already was, so the wait also needs
        // an open panel.
        joiner.waitFor("the refusal", () -> NetworkState.STATE_LOGGING_IN.equals(joiner.current())
                                            && joiner.state(OptionPanelState.class).getCurrent() != null);
        assertEquals("Authenticating: Unknown user:carol", joiner.shownError());
        joiner.run(() -> joiner.state(OptionPanelState.class).close());

        // The create trigger switches the joiner to the account screen.
        joiner.run(() -> joiner.network.trigger(NetworkState.T_CREATE));
        joiner.submit(create, "create", "carol", "secret");
        joiner.waitFor("the account", () -> NetworkState.STATE_LOGGING_IN.equals(joiner.current()));
        // The host stores the account in accounts.json inside the world's folder.
        assertTrue(world.getInfo().getFile("accounts.json").exists());

        // The same name again fails with its message
        joiner.run(() -> joiner.network.trigger(NetworkState.T_CREATE));
        joiner.submit(create, "create", "carol", "other");
        joiner.waitFor("the refusal", () -> NetworkState.STATE_CREATE_ACCOUNT.equals(joiner.current()));
        assertEquals("Wait for Account: User already exists:carol", joiner.shownError());
        joiner.run(() -> {
            joiner.state(OptionPanelState.class).close();
            // Back returns from the account screen to the login form.
            joiner.network.trigger(NetworkState.T_BACK);
        });

        joiner.submit(login, "login", "carol", "wrong");
        joiner.waitFor("the refusal", () -> NetworkState.STATE_LOGGING_IN.equals(joiner.current())
                                            && joiner.state(OptionPanelState.class).getCurrent() != null);
        assertEquals("Authenticating: Wrong password for:carol", joiner.shownError());
        joiner.run(() -> joiner.state(OptionPanelState.class).close());

        joiner.submit(login, "login", "carol", "secret");
        // Synching installs the server's fabric data, then the lobby opens
        joiner.waitFor("the lobby", () -> NetworkState.STATE_LOGGED_IN.equals(joiner.current()));
        assertEquals("World: Shared", lobbyWorldName(joiner));
        EntityId user = joiner.call(() -> joiner.state(ConnectionState.class).getService(AccountSession.class).getUserEntity());
        // The logged-in user entity carries the Name component "carol" in the client's entity
        // data.
        assertEquals("carol", joiner.call(() -> joiner.state(ConnectionState.class).getEntityData()
                                                       .getComponent(user, Name.class).getName()));

        // Leaving brings the menu back and leaves the host running
        joiner.run(() -> joiner.network.trigger(NetworkState.T_EXIT));
        joiner.waitFor("the menu", () -> joiner.state(MainMenuState.class).isEnabled());
        // The joiner leaving does not stop the host's hosted game.
        assertTrue(host.call(() -> host.state(HostedGameState.class) != null));
        return toLogin;
    }

    @Test
    void joinCreatesAnAccountAndLogsIn() throws Exception {
        long toLogin = hostAndJoin();
        // Without simulated lag, reaching the login screen must take under 600 ms.
        assertTrue(toLogin < TimeUnit.MILLISECONDS.toNanos(600), "took:" + toLogin);
    }

    @Test
    void simulatedLagDelaysTheReliableMessages() throws Exception {
        // 400 ms of simulated reliable-message lag; two lagged messages give the 800 ms lower
        // bound below.
        ZenratiaConfig.getInstance().getStartupSettings().put("SimulatedClientLag.TCP", 400);
        long toLogin = hostAndJoin();
        // The registration and then the challenge each wait the lag
        assertTrue(toLogin >= TimeUnit.MILLISECONDS.toNanos(800), "took:" + toLogin);
    }

    /**
     *  A second program, in a JVM of its own (so with its own serializer
     *  registrations): creates an account on the host given by its arguments,
     *  logs in and prints the name of the world.
     */
    public static class JoinProgram {
        /**
         * Connects, adds a listener that queues each account event as text, then starts the
         * client, so the challenge reaches the queue. Each poll waits up to 30 seconds and gives
         * null on timeout.
         */
        public static void main( String... args ) throws Exception {
            GameClient client = new GameClient();
            client.connect("127.0.0.1", Integer.parseInt(args[0]));
            zenratia.net.client.AccountClientService account = client.getService(zenratia.net.client.AccountClientService.class);
            java.util.concurrent.BlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<>();
            account.addAccountListener(new zenratia.net.AccountListener() {
                public void challenge( String salt, java.util.List<String> caps ) {
                    events.add(salt);
                }
                public void loginStatus( boolean ok, String message ) {
                    events.add(ok + " " + message);
                }
                public void accountStatus( boolean ok, String message ) {
                    events.add(ok + " " + message);
                }
            });
            client.start();
            // The first event is the challenge's salt.
            String salt = events.poll(30, TimeUnit.SECONDS);
            // Creates the account with the hash of user and password, then logs in with that hash
            // answered against the salt, the same scheme the login screen uses.
            String hash = LoginState.passwordHash("erin", "pw");
            account.createAccount("erin", new java.util.HashMap<>(java.util.Map.of("password", hash)));
            // Prints the account status line, e.g. "true Created account:erin", which the test
            // looks for.
            System.out.println(events.poll(30, TimeUnit.SECONDS));
            account.login("erin", new java.util.HashMap<>(java.util.Map.of("password", LoginState.challengeAnswer(salt, hash))));
            System.out.println(events.poll(30, TimeUnit.SECONDS));
            System.out.println("World:" + client.getEntityData().getComponent(account.getWorldEntity(), Name.class).getName());
            System.out.println("Fabrics:" + client.getService(zenratia.net.client.DataSessionClientService.class)
                                                  .getFabricTypeData().getJson().startsWith("["));
            client.close();
            // Ends the JVM with status 0 once everything is printed.
            System.exit(0);
        }
    }

    @Test
    void aSecondProgramJoins() throws Exception {
        int port = freePort();
        WorldManager world = createWorld("Faraway");
        host = new Program();
        host.run(() -> host.network.startHosting(world, port, "test host"));
        host.waitFor("hosting", () -> host.state(HostManagementState.class) != null);

        // Starts the same java with the same class path and a settings folder of its own under the
        // test root, passing the port; its error output is discarded.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                       "-D" + ZenratiaConfig.SETTINGS_DIR_PROPERTY + "=" + new File(root, "joiner"),
                                       "-cp", System.getProperty("java.class.path"),
                                       JoinProgram.class.getName(), String.valueOf(port))
                                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reads stdout until the child closes it, then waits up to 60 seconds for the child to
        // exit.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("true Created account:erin"), out);
        assertTrue(out.contains("true Logged in as:erin"), out);
        assertTrue(out.contains("World:Faraway"), out);
        assertTrue(out.contains("Fabrics:true"), out);
    }

    @Test
    void aDroppedConnectionShowsItsMessage() throws Exception {
        joinToLogin(createWorld("Dropped"));
        // Stopping the host drops the joiner's connection; the joiner shows "Disconnected: " and
        // goes back to the menu.
        host.run(() -> host.network.stopHosting());
        joiner.waitFor("the error", () -> joiner.state(OptionPanelState.class).getCurrent() != null);
        assertTrue(joiner.shownError().startsWith("Disconnected: "), joiner.shownError());
        joiner.waitFor("the menu", () -> joiner.state(MainMenuState.class).isEnabled()
                                         && joiner.state(ConnectionState.class) == null);
    }

    @Test
    void aHostThatDoesNotAnswerShowsItsMessage() throws Exception {
        // Nothing listens on this free port, so the connection is refused.
        int port = freePort();
        joiner = new Program();
        joiner.run(() -> {
            joiner.state(MainMenuState.class).setEnabled(false);
            joiner.network.connect("127.0.0.1", port, ok -> {});
        });
        joiner.waitFor("the error", () -> joiner.state(OptionPanelState.class).getCurrent() != null);
        assertTrue(joiner.shownError().startsWith("Disconnected: Connection refused"), joiner.shownError());
        joiner.waitFor("the menu", () -> joiner.state(MainMenuState.class).isEnabled()
                                         && joiner.state(ConnectionState.class) == null);
    }
}
