/*
 * Starts one headless jME application per test and attaches the GUI, option panel, progress,
 * configuration, network, login, create-account and connect states to it. A NetworkState subclass
 * captures its state machine, so each test can fire triggers and read the current state id. The
 * login and account screens get a session that only records calls, so nothing goes over a network.
 * All GUI work goes through onRender(), which runs the code on the render thread and then waits
 * two frames. Each assertion reads the state machine, the enabled flags, the recorded calls or the
 * shown option panel.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityId;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.style.BaseStyles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zenratia.client.ConfigurationState;
import zenratia.client.GuiState;
import zenratia.client.ProgressState;
import zenratia.client.ZenratiaConfig;
import zenratia.net.AccountSession;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the join screens headless: the login and account screens through the NetworkState's
 * own state machine wiring (the server's answers are given as the NetworkState's account
 * listener gives them: as triggers), and the connect screen's checks. Buttons are clicked and
 * fields typed in the GUI the states show.
 */
public class AccountStatesTest {

    /** Records what the screens send to the server. */
    static class RecordingAccount implements AccountSession {
        /**
         * Calls in the order they arrive, each as one string holding the user and the credentials
         * map's text, e.g. "login alice {password=<hash>}".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void requestChallenge() {
            calls.add("challenge");
        }

        @Override
        public void login( String user, Map<String, Object> creds ) {
            calls.add("login " + user + " " + creds);
        }

        @Override
        public void createAccount( String user, Map<String, Object> creds ) {
            calls.add("create " + user + " " + creds);
        }

        @Override
        public EntityId getUserEntity() {
            return null;
        }

        @Override
        public EntityId getWorldEntity() {
            return null;
        }
    }

    /**
     * Hex digest used to build the expected credentials. It is 32 bytes, so 64 lowercase hex
     * characters.
     */
    static String sha256( String s ) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for( byte b : hash ) {
            // %02x keeps the leading zero (0x0a gives "0a"), and Formatter treats a negative byte
            // as unsigned, so -1 gives "ff" rather than a sign.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Keeps the state machine the NetworkState builds and wires. */
    static class TestNetworkState extends NetworkState {
        StateMachine<String, String> machine;

        @Override
        protected StateMachine<String, String> configureRemotePlayerFsm() {
            // The super call builds and wires the machine; keeping the returned instance lets the
            // tests start, trigger and inspect that same machine.
            machine = super.configureRemotePlayerFsm();
            return machine;
        }
    }

    /** The app with Lemur's input and popup states, counting its frames. */
    class TestApp extends SimpleApplication {
        /**
         * Written by the render thread and read by the test thread in onRender's wait loop, hence
         * volatile.
         */
        volatile long frames;

        TestApp() {
            // An empty array gives no default app states, so no fly camera or stats states are
            // attached.
            super(new AppState[0]);
        }

        @Override
        public void simpleInitApp() {
            // Lemur leaves out its input, focus and popup states for a headless
            // application; the screens need them
            GuiGlobals.setInstance(new GuiGlobals(this) {
                @Override
                protected boolean isHeadless( Application app ) {
                    return false;
                }
            });
            BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
            GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
            // The network, login and create fields are assigned in start() before the app starts,
            // so they are set when this runs on the render thread.
            stateManager.attachAll(new GuiState(), new OptionPanelState(), new ProgressState(),
                                   new ConfigurationState(), network, login, create,
                                   new ConnectToHostState());
        }

        @Override
        public void simpleUpdate( float tpf ) {
            frames++;
        }
    }

    TestApp app;
    TestNetworkState network;
    RecordingAccount account = new RecordingAccount();
    LoginState login;
    CreateAccountState create;

    @BeforeEach
    void start() throws Exception {
        // Points the config at a new empty temporary folder only when no settings folder was set
        // from outside; an existing setting is kept.
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY,
                               Files.createTempDirectory("zenratia-settings").toString());
        }
        network = new TestNetworkState();
        // The anonymous subclass hands the screen the recording session in place of a live one.
        login = new LoginState("127.0.0.1", network.machine) {
            @Override
            protected AccountSession getAccount() {
                return account;
            }
        };
        create = new CreateAccountState(network.machine) {
            @Override
            protected AccountSession getAccount() {
                return account;
            }
        };
        app = new TestApp();
        AppSettings settings = new AppSettings(true);
        // Together with the headless context, a null audio renderer means the app needs no audio
        // device.
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // An empty task blocks until the app is running and two frames have passed, so every
        // attached state is initialized before the test body runs.
        onRender(() -> {});
    }

    @AfterEach
    void stop() {
        // Passing true waits for the render thread to finish, so the next test's app does not
        // overlap this one.
        app.stop(true);
    }

    /**
     * Runs the code on the render thread, then lets two more frames pass so that states attach,
     * initialize and run what was enqueued. (jME's AppTask takes a null result for a timeout, so
     * the task returns the frame count.)
     */
    void onRender( Runnable code ) throws Exception {
        // The task's result is the frame count at the moment the code ran. If it ran at frame 10,
        // the loop below waits until frame 12. After 60 seconds the wait gives up without failing,
        // and the assertions that follow then fail.
        long frame = app.enqueue(() -> {
            code.run();
            return app.frames;
        }).get(60, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 60000;
        while( app.frames < frame + 2 && System.currentTimeMillis() < end ) {
            Thread.sleep(5);
        }
    }

    <T> List<T> find( Class<T> type ) {
        List<T> result = new ArrayList<>();
        // Collects matches in traversal order. The tests index into this list, e.g. fields.get(0)
        // as the user field.
        app.getGuiNode().depthFirstTraversal((Spatial s) -> {
            if( type.isInstance(s) ) {
                result.add(type.cast(s));
            }
        });
        return result;
    }

    Button button( String text ) {
        for( Button b : find(Button.class) ) {
            if( text.equals(b.getText()) ) {
                return b;
            }
        }
        // Fails the test and names the text that has no button.
        throw new AssertionError("No button shown:" + text);
    }

    void type( String user, String password ) {
        for( TextField f : find(TextField.class) ) {
            // PasswordField is tested first: password fields get the password and every other text
            // field gets the user name.
            f.setText(f instanceof PasswordField ? password : user);
        }
    }

    String current() {
        return network.machine.getCurrentState().getId();
    }

    String shownError() {
        OptionPanel panel = app.getStateManager().getState(OptionPanelState.class).getCurrent();
        // Gives "title: message" of the panel shown now, e.g. "Authenticating: Wrong password", or
        // null when no panel is open.
        return panel == null ? null : panel.getTitle() + ": " + panel.getMessage();
    }

    /** Connects and gets the server's challenge, as NetworkState.connect() does. */
    void toLogin() throws Exception {
        onRender(() -> {
            // Starting the machine, the connect success, handing the login screen the salt and
            // capabilities, and the challenge trigger all run in one render task, so no frame runs
            // between them.
            network.machine.start("127.0.0.1");
            network.trigger(NetworkState.T_SUCCESS);
            login.challenge("salt", List.of("password"));
            network.machine.trigger(NetworkState.T_CHALLENGE, List.of("password"));
        });
        assertEquals(NetworkState.STATE_LOGGING_IN, current());
        assertTrue(login.isEnabled());
    }

    @Test
    void loginSendsUserAndPasswordAndAFailureReturnsToTheForm() throws Exception {
        toLogin();
        onRender(() -> {
            type("alice", "secret");
            button("Login").click();
        });
        assertEquals(NetworkState.STATE_AUTHENTICATING, current());
        assertFalse(login.isEnabled());
        // The password is never sent: the challenge's salt is answered with its hash
        String answer = sha256("salt:" + sha256("alice:secret"));
        assertEquals(List.of("login alice {password=" + answer + "}"), account.calls);

        // The server refuses: the NetworkState's account listener triggers the failure
        onRender(() -> {
            // The failure carries the server's message. The panel title shows the state being
            // left, Authenticating, and the machine returns to the login form.
            network.trigger(NetworkState.T_FAILURE, "Wrong password");
        });
        assertEquals(NetworkState.STATE_LOGGING_IN, current());
        assertTrue(login.isEnabled());
        assertEquals("Authenticating: Wrong password", shownError());
    }

    @Test
    void createAccountFailureStaysWithTheMessageAndSuccessReturnsToLogin() throws Exception {
        toLogin();
        onRender(() -> {
            // The click alone moves the machine to the account screen, which disables the login
            // state.
            button("Create Account").click();
        });
        assertEquals(NetworkState.STATE_CREATE_ACCOUNT, current());
        assertTrue(create.isEnabled());
        assertFalse(login.isEnabled());

        onRender(() -> {
            type("bob", "pw");
            button("Create").click();
        });
        assertEquals(NetworkState.STATE_WAIT_FOR_ACCOUNT, current());
        assertFalse(create.isEnabled());
        // Account creation sends the hash of "bob:pw" alone, with no salt step as login has.
        assertEquals(List.of("create bob {password=" + sha256("bob:pw") + "}"), account.calls);

        // accountStatus(false, ...) as the NetworkState's listener passes it on
        onRender(() -> {
            network.trigger(NetworkState.T_FAILURE, "User exists");
        });
        assertEquals(NetworkState.STATE_CREATE_ACCOUNT, current());
        assertTrue(create.isEnabled());
        assertEquals("Wait for Account: User exists", shownError());
        List<TextField> fields = find(TextField.class);
        // The name typed before the failure is still in the first field.
        assertEquals("bob", fields.get(0).getText());

        // accountStatus(true, ...)
        onRender(() -> {
            // The error panel is closed and Create is clicked again so the machine is waiting for
            // the account when the success trigger arrives. That trigger leads back to the login
            // form.
            app.getStateManager().getState(OptionPanelState.class).close();
            button("Create").click();
            network.trigger(NetworkState.T_SUCCESS, "Account created");
        });
        assertEquals(NetworkState.STATE_LOGGING_IN, current());
        assertFalse(create.isEnabled());
        assertTrue(login.isEnabled());
    }

    @Test
    void connectChecksHostAndPort() throws Exception {
        // Enabling the screen in its own task lets it build its fields in the following frames
        // before they are looked up.
        ConnectToHostState connect = app.getStateManager().getState(ConnectToHostState.class);
        onRender(() -> {
            connect.setEnabled(true);
        });
        onRender(() -> {
            List<TextField> fields = find(TextField.class);
            fields.get(0).setText("127.0.0.1");
            // 99999 is above the top of the accepted range, 65535.
            fields.get(1).setText("99999");
            button("Connect").click();
        });
        assertEquals("Connect to Host: Port must be a number from 1 to 65535.", shownError());
        assertTrue(connect.isEnabled());

        onRender(() -> {
            app.getStateManager().getState(OptionPanelState.class).close();
            List<TextField> fields = find(TextField.class);
            // A host of only a space counts as no host.
            fields.get(0).setText(" ");
            fields.get(1).setText("8969");
            button("Connect").click();
        });
        assertEquals("Connect to Host: Please enter a host.", shownError());
        assertTrue(connect.isEnabled());
        // Neither refused input starts the state machine.
        assertFalse(network.machine.isRunning());
    }
}
