/*
 * Starts the real Main headless, with prototype mods switched on only while it starts up. It
 * checks the main menu's buttons, that the menu music and ambient sound reach a recording audio
 * renderer, and that Exit Game calls stop. It also checks that the What's New and Warning popups
 * open and close, that startup wrote system info and attached the prototype mod state, and that
 * the error handler opens its dialog. TestMain counts stop calls, records played sources, counts
 * frames and keeps unexpected errors. Every change to the menus goes through run(), which waits
 * for a frame after the task and fails on any kept error.
 */
package zenratia.client;

import com.jme3.audio.AudioSource;
import com.jme3.scene.Spatial;
import com.jme3.system.*;
import com.simsilica.lemur.*;
import com.simsilica.lemur.event.PopupState;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.*;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import zenratia.SystemInfo;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import static org.junit.jupiter.api.Assertions.*;

/** The real Main, headless with no audio renderer (as "DisableAudio") and "prototypeMods.enabled" on. */
public class MainMenuJobsTest {

    /** Main with stop() counted instead of done, and the sources its null renderer plays. */
    public static class TestMain extends Main {
        /**
         * Tests compare the count before and after an action instead of expecting a fixed value,
         * since every test shares one application.
         */
        final AtomicInteger stops = new AtomicInteger();
        /**
         * Written on the render thread by the audio renderer and read on the test thread, hence a
         * thread-safe list.
         */
        final List<AudioSource> played = new CopyOnWriteArrayList<>();

        public TestMain() { super(null); }

        @Override protected void initNullAudio() {
            // Each source is recorded, then handed on to the null renderer unchanged.
            audioRenderer = new NullAudioRenderer() {
                @Override public void playSource( AudioSource src ) { played.add(src); super.playSource(src); }
            };
        }

        @Override public JmeContext getContext() {
            JmeContext context = super.getContext();
            // Lemur sets up its input mapper, focus and popup states only when not headless
            boolean lemur = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass() == GuiGlobals.class;
            // The proxy answers only getType, with Display, and forwards every other call to the
            // real context. The only caller that sees the changed type is one whose direct caller
            // class is GuiGlobals.
            return !lemur ? context : (JmeContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JmeContext.class },
                    (p, m, a) -> m.getName().equals("getType") ? JmeContext.Type.Display : m.invoke(context, a));
        }

        /**
         * Counting instead of stopping keeps the shared application running after Exit Game or the
         * error handler asks it to stop. The shutdown in stop() below calls stop(boolean), which
         * this override does not replace.
         */
        @Override public void stop() { stops.incrementAndGet(); }

        final AtomicInteger frames = new AtomicInteger();
        /**
         * The frame is counted after super.update, so a new count means the states have been
         * updated in that frame.
         */
        @Override public void update() { super.update(); frames.incrementAndGet(); }

        /** Any error but the test's own, for run() to fail on: headless, the error dialog would throw. */
        volatile Throwable error;
        @Override public void handleError( String errMsg, Throwable t ) {
            // Only the error raised on purpose goes to Main's real handler, which the last test
            // expects to call stop and show an ErrorDialog. Any other error is kept for run() to
            // fail on.
            if( "Test error".equals(errMsg) ) super.handleError(errMsg, t); else error = t;
        }
    }

    static TestMain app;
    /**
     * Taken when the class loads, before Main starts, so the system info file written at startup
     * must be newer. The check allows up to 2 seconds of slack.
     */
    static long started = System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("zenratia-settings").toString());
        }
        // The flag is added to the startup settings before Main is built, so startup sees it, and
        // it is removed again below once two frames have run.
        Map<String, Object> startup = ZenratiaConfig.getInstance().getStartupSettings();
        startup.put("prototypeMods.enabled", true);
        app = new TestMain();
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // States attached while others initialize get their turn a frame later
        run(() -> {}); run(() -> {});
        startup.remove("prototypeMods.enabled");
    }

    @AfterAll
    static void stop() { app.stop(app.error == null); } // jME's waiting stop hangs on a dead render thread

    /** Runs r on the render thread; the states have had a full update when this returns. */
    static void run( Runnable r ) throws Exception {
        // Tasks queued together run in one frame before its states update: count frames instead
        Future<?> task = app.enqueue(() -> { r.run(); return true; });
        long end = System.currentTimeMillis() + 60000;
        // frame stays -1 until the task is done. It then becomes the next frame number, and the
        // loop waits until the count passes it. Example: the task finishes at count 5, frame
        // becomes 6, and the loop ends at 7, after two full updates. Every 10 ms it also checks
        // for a kept error and the 60 second limit.
        for( int frame = -1; frame < 0 || app.frames.get() <= frame; Thread.sleep(10) ) {
            if( frame < 0 && task.isDone() ) frame = app.frames.get() + 1;
            if( app.error != null ) throw new AssertionError("Main.handleError was reached", app.error);
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
        // Rethrows, as an ExecutionException, any exception that r threw on the render thread.
        task.get();
    }

    static <T extends Spatial> List<T> find( Spatial root, Class<T> type ) {
        List<T> result = new ArrayList<>();
        // The traversal includes root itself, so the root is returned too if it is of the type.
        root.depthFirstTraversal(s -> { if( type.isInstance(s) ) result.add(type.cast(s)); });
        return result;
    }

    @Test
    public void mainMenuShowsItsButtonsPlaysMusicAndExits() throws Exception {
        assertTrue(app.getStateManager().getState(MainMenuState.class).isEnabled());
        assertTrue(app.getStateManager().getState(BackgroundImageState.class).isEnabled());
        // toMap throws on duplicate keys, so two buttons with the same text fail the test here.
        Map<String, Button> buttons = find(app.getStateManager().getState(GuiState.class).getGuiRoot(), Button.class)
                .stream().collect(Collectors.toMap(Button::getText, b -> b));
        assertEquals(Set.of("Single Player", "Join Multiplayer", "Host Multiplayer", "Settings",
                            "What's New?", "Warning", "Exit Game"), buttons.keySet());
        // Music and ambient sound reach the null renderer only when their assets loaded
        SoundState sounds = app.getStateManager().getState(SoundState.class);
        assertTrue(sounds.isPlaying(MainMenuState.SOUND_MENU_MUSIC) && sounds.isPlaying(MainMenuState.SOUND_MENU_AMBIENT));
        // At least the music and the ambient source must have reached the renderer.
        assertTrue(app.played.size() >= 2, "played:" + app.played);
        int stops = app.stops.get();
        run(() -> buttons.get("Exit Game").click());
        // Exit Game calls stop exactly once, and thanks to the override the application keeps
        // running.
        assertEquals(stops + 1, app.stops.get());
    }

    @Test
    public void musicStartedTwiceBeforeTheSoundsStartKeepsTheLast() {
        // A SoundState that is never attached, so both calls happen before its sounds start; the
        // later music replaces the earlier one.
        SoundState sounds = new SoundState();
        sounds.playMusic(MainMenuState.SOUND_MENU_MUSIC);
        sounds.playMusic("Loading Music");
        assertFalse(sounds.isPlaying(MainMenuState.SOUND_MENU_MUSIC));
        assertTrue(sounds.isPlaying("Loading Music"));
    }

    @Test
    public void whatsNewAndWarningOpenAndClose() throws Exception {
        MainMenuState menu = app.getStateManager().getState(MainMenuState.class);
        PopupState popups = app.getStateManager().getState(PopupState.class);
        // Map.of has no fixed order; each screen is opened and closed on its own, so the order
        // does not matter.
        Map<String, Runnable> screens = Map.of("What's New", menu::whatsNew, "Warning", menu::warning);
        for( Map.Entry<String, Runnable> screen : screens.entrySet() ) {
            run(screen.getValue());
            // Matching only the exact Label class keeps Buttons, which are Labels in Lemur, from
            // being taken for the title.
            Label title = find(app.getGuiNode(), Label.class).stream()
                    .filter(l -> l.getClass() == Label.class && screen.getKey().equals(l.getText()))
                    .findFirst().orElseThrow(() -> new AssertionError("no screen " + screen.getKey()));
            // The title's parent is taken to be the popup window itself.
            Spatial window = title.getParent();
            assertTrue(popups.isPopup(window));
            Button close = find(window, Button.class).get(0);
            assertEquals("Close", close.getText());
            run(close::click);
            assertFalse(popups.isPopup(window));
            // Closing both removes the popup and detaches the window from the scene.
            assertNull(window.getParent());
        }
    }

    @Test
    public void startWritesSystemInfoAttachesPrototypeModsAndShowsErrors( @TempDir Path dir ) throws Exception {
        // Main writes it to the working folder
        assertTrue(new File("system-info.txt").lastModified() >= started - 2000);
        assertNotNull(app.getStateManager().getState(PrototypeModManagerState.class));
        File file = dir.resolve("info.txt").toFile();
        // Writes a second system info file into the temporary folder, with the headless context
        // and the flag, and checks that both show up in the text.
        SystemInfo.initialize(app.getContext(), Map.of("prototypeMods.enabled", true)).write(file);
        String text = Files.readString(file.toPath());
        assertTrue(text.contains("type: Headless") && text.contains("prototypeMods.enabled: true"), text);
        // The error dialog is a Swing window: only with a display
        if( !GraphicsEnvironment.isHeadless() ) {
            int stops = app.stops.get();
            // The message must be exactly "Test error" to reach the real handler instead of being
            // kept as a failure.
            run(() -> app.handleError("Test error", new RuntimeException("test")));
            assertEquals(stops + 1, app.stops.get());
            Frame dialog = Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ErrorDialog && f.isVisible())
                                 .findFirst().orElseThrow(() -> new AssertionError("no ErrorDialog"));
            // The dialog is disposed on the Swing event thread, which Swing requires for window
            // changes.
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
    }
}
