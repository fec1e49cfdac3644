/*
 * Runs GameSettingsState inside a headless jME application and checks what it does to other
 * states. A volume change reaches a playing Sound and is saved to the startup settings file, mute
 * zeroes that volume and unmute restores it, and toggling hand drawn switches a CartoonEdgeFilter
 * on the main viewport. Every state call goes through onRender, so it runs on the render thread
 * and the test resumes only after a later frame has updated the states. One application is started
 * before all tests and stopped after them.
 */
package zenratia.client;

import com.jme3.app.SimpleApplication;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.SceneProcessor;
import com.jme3.post.filters.CartoonEdgeFilter;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.BaseStyles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenratia.client.sound.Sound;
import zenratia.client.sound.SoundState;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the settings and post-processing states in a headless application with the game's style
 * loaded. Settings go to a temporary folder unless one is already set.
 */
public class GameSettingsStateTest {

    /**
     * Shared by both tests, so each must leave the settings it touches as it found them.
     */
    static TestApp app;

    static class TestApp extends SimpleApplication {
        /**
         * Released by simpleInitApp once Lemur and the style are set up; start() waits on it.
         */
        CountDownLatch ready = new CountDownLatch(1);
        /**
         * Counts simpleUpdate calls; onRender compares it before and after a task to know that a
         * full frame has run since.
         */
        AtomicLong frames = new AtomicLong();

        /**
         * Passing the states to the constructor attaches them before simpleInitApp, so they
         * initialize on the first update after Lemur is set up.
         */
        TestApp() {
            // Lemur attaches no animation or popup state when headless
            super(new AnimationState(), new PopupState(),
                  new GuiState(), new OptionPanelState(), new PostProcessingState(),
                  new GameSettingsState(), new SoundState());
        }

        @Override
        public void simpleInitApp() {
            // Lemur has to be initialized and the style loaded before the attached GUI states
            // initialize on the first update.
            GuiGlobals.initialize(this);
            BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
            GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
            ready.countDown();
        }

        @Override
        public void simpleUpdate( float tpf ) {
            frames.incrementAndGet();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY,
                               Files.createTempDirectory("zenratia-settings").toString());
        }

        app = new TestApp();
        // An AppSettings built with true starts from jME's defaults; with a null audio renderer no
        // audio device is opened.
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        // start returns at once; the application runs on its own thread, which is why the latch is
        // awaited next.
        app.start(JmeContext.Type.Headless);
        assertTrue(app.ready.await(30, TimeUnit.SECONDS));
        // Let the attached states initialize
        onRender(() -> null);
    }

    @AfterAll
    static void stop() {
        app.stop(true);
    }

    /**
     * Runs the call on the render thread and waits until the states have been updated after it.
     */
    static <T> T onRender( Callable<T> call ) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any exception from the call is passed into the future, so get() rethrows it here on the
        // test thread instead of it surfacing only on the render thread.
        app.enqueue(() -> {
            try {
                result.complete(call.call());
            } catch( Throwable t ) {
                result.completeExceptionally(t);
            }
        });
        T value = result.get(30, TimeUnit.SECONDS);
        // Queued calls run before the states update in the same frame
        long frame = app.frames.get();
        long end = System.currentTimeMillis() + 30000;
        while( app.frames.get() <= frame && System.currentTimeMillis() < end ) {
            Thread.sleep(1);
        }
        return value;
    }

    @Test
    public void volumeReachesSoundStateAndIsSaved() throws Exception {
        GameSettingsState gameSettings = app.getStateManager().getState(GameSettingsState.class);
        SoundState sounds = app.getStateManager().getState(SoundState.class);

        // No such asset: the sound keeps its volumes but never plays
        Sound music = onRender(() -> sounds.playMusic("Test Music"));

        // The test expects a 0 to 100 setting, so 30 becomes a base volume of 30 / 100 = 0.3 on
        // the sound already playing.
        onRender(() -> { gameSettings.setMusicVolume(30); return null; });
        assertEquals(0.3f, music.getBaseVolume(), 0.0001f);
        // Checked both in the in-memory startup settings and, below, in the file on disk. The
        // parsed JSON number is expected to compare equal to the double 30.0.
        assertEquals(30.0, ZenratiaConfig.getInstance().getStartupSetting("GameSettingsState.musicVolume", 0.0), 0.0001);
        File file = ZenratiaConfig.getInstance().getConfigFile(ZenratiaConfig.STARTUP_SETTINGS);
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals(30.0, ZenratiaConfig.fromJson(saved, Map.class).get("GameSettingsState.musicVolume"));

        onRender(() -> { gameSettings.setMute(true); return null; });
        // Mute drives the base volume to exactly 0, and unmute brings back the earlier 0.3, so the
        // chosen volume survives a mute.
        assertEquals(0f, music.getBaseVolume());

        onRender(() -> { gameSettings.setMute(false); return null; });
        assertEquals(0.3f, music.getBaseVolume(), 0.0001f);
    }

    @Test
    public void toggleHandDrawnSwitchesTheOutline() throws Exception {
        GameSettingsState gameSettings = app.getStateManager().getState(GameSettingsState.class);
        FilterPostProcessor fpp = null;
        // If the viewport held more than one FilterPostProcessor, the last one found would be
        // checked.
        for( SceneProcessor p : app.getViewPort().getProcessors() ) {
            if( p instanceof FilterPostProcessor ) {
                fpp = (FilterPostProcessor)p;
            }
        }
        assertNotNull(fpp);
        CartoonEdgeFilter outline = fpp.getFilter(CartoonEdgeFilter.class);
        assertNotNull(outline);
        // The outline starts disabled, and the two toggles below bring it back to that state.
        assertFalse(outline.isEnabled());

        onRender(() -> { gameSettings.toggleHandDrawn(); return null; });
        assertTrue(outline.isEnabled());

        onRender(() -> { gameSettings.toggleHandDrawn(); return null; });
        assertFalse(outline.isEnabled());
    }
}
