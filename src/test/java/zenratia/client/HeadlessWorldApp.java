package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.thread.JobState;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 *  A headless application with Lemur and the states the world list and
 *  world creation dialogs use, for tests.  Calls run on its render thread.
 */
public class HeadlessWorldApp extends SimpleApplication {

    public HeadlessWorldApp() {
        super(new AppState[0]);
    }

    public static HeadlessWorldApp startApp() throws Exception {
        HeadlessWorldApp app = new HeadlessWorldApp();
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // The first update initializes the states attached in simpleInitApp
        app.call(() -> true);
        app.call(() -> true);
        app.waitFor("the states", () -> app.getStateManager().getState(WorldListState.class).isInitialized());
        return app;
    }

    @Override
    public void simpleInitApp() {
        // Lemur leaves out its input, focus and popup states for a headless
        // application; the dialogs need them
        GuiGlobals.setInstance(new GuiGlobals(this) {
            @Override
            protected boolean isHeadless( Application app ) {
                return false;
            }
        });
        // The game's own style, as Main sets it up
        BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
        GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
        stateManager.attachAll(new GuiState(), new OptionPanelState(), new ProgressState(), new JobState(2),
                               new WorldListState(), new CreateWorldState());
    }

    /**
     *  Runs the call on the render thread and returns its result.
     */
    @SuppressWarnings("unchecked")
    public <T> T call( Callable<T> call ) throws Exception {
        // jME's timed get takes a null result for a time out, so the result is wrapped
        Object[] result = enqueue(() -> new Object[] { call.call() }).get(60, TimeUnit.SECONDS);
        return (T)result[0];
    }

    public void run( Runnable r ) throws Exception {
        call(() -> {
            r.run();
            return null;
        });
    }

    /**
     *  Waits (checking on the render thread) until the condition holds.
     */
    public void waitFor( String what, BooleanSupplier condition ) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while( !call(() -> condition.getAsBoolean()) ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError("Timed out waiting for:" + what);
            }
            Thread.sleep(20);
        }
    }
}
