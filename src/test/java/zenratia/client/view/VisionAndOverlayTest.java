/*
 * Runs a headless SimpleApplication once for the class, with the vision, post-processing,
 * annotation and overlay states placed among stub states that off() disables and that override
 * only the getters these read. Tests reach the app through call(), which runs work on the render
 * thread and turns any error the app reported into a failure. The EntityData, avatar position,
 * blank-terrain distance and action log are static and shared by both tests, so each test resets
 * the position first and the overlay test removes its setting at the end.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.state.MessageState;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PostProcessingState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.net.ConnectionState;
import zenratia.client.ui.OverlaySettingsState;
import zenratia.client.ui.ScreenAnnotationsState;
import zenratia.es.VisionEffect;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.world.WorldTime;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The real VisionEffectState, PostProcessingState, ScreenAnnotationsState and
 *  OverlaySettingsState, headless, over an avatar in a local EntityData.  The
 *  game states around them (connection, session, avatar, time, views) are
 *  doubles that give only what these read.
 */
public class VisionAndOverlayTest {

    static SimpleApplication app;
    /**
     * Written on the app thread by handleError and read by call() on the test thread; nothing
     * clears it, so once set every later call fails too.
     */
    static volatile Throwable error;
    static EntityData ed = new DefaultEntityData();
    static EntityId avatarId = ed.createEntity();
    static VersionedHolder<Vec3d> pos = new VersionedHolder<>(new Vec3d(0, 64, 0));
    static volatile double blank;
    /**
     * runAction may log on the app thread while the test thread reads the list, hence a concurrent
     * list; blank above is volatile for the same cross-thread reason.
     */
    static List<String> actions = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Settings go to a fresh temporary directory unless one was given, so config reads and
        // writes stay inside it.
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("zenratia-settings").toString());
        }
        GameSession session = new GameSession() {
            public EntityId getAvatar() { return avatarId; }
            // Records each action as "target:action", the form the blindness test compares
            // against.
            public void runAction( EntityId target, String action, Object... args ) { actions.add(target + ":" + action); }
            public CellArray getCellArray( CellArrayId id ) { return null; }
            public void saveClothingData( ClothingData clothing ) { }
        };
        // States passed to the constructor are attached as the app starts; each stub skips its own
        // initialize, so none of them needs a real connection, session or world.
        app = new SimpleApplication(new GuiState(), new MessageState(), new AnimationState(), new PostProcessingState(),
                off(new ConnectionState(null, null, 0, null) {
                    protected void initialize( Application app ) { }
                    public EntityData getEntityData() { return ed; }
                }),
                off(new GameSessionState(null, true) {
                    public void stateAttached( com.jme3.app.state.AppStateManager sm ) { }
                    protected void initialize( Application app ) { }
                    public GameSession getGameSession() { return session; }
                    public String getWorldName() { return "Testworld"; }
                }),
                off(new AvatarState() {
                    protected void initialize( Application app ) { }
                    public EntityId getAvatarId() { return avatarId; }
                    public Vec3d getPosition() { return pos.getObject(); }
                    public VersionedReference<Vec3d> createPositionReference() { return pos.createReference(); }
                }),
                off(new WorldTimeState() {
                    protected void initialize( Application app ) { }
                    public WorldTime getWorldTime() {
                        return new WorldTime() { public String asFullString() { return "Day 3, 06:00"; } };
                    }
                }),
                off(new EnvironmentState(null) {
                    protected void initialize( Application app ) { }
                    public FogSettings getFogSettings() { return new FogSettings(ColorRGBA.Gray, 2000); }
                }),
                off(new WorldViewState() {
                    protected void initialize( Application app ) { }
                    protected void cleanup( Application app ) { }
                }),
                off(new FarTerrainState(null)),
                new TerrainState(null) {
                    public double getVisualRadius() { return 500; }
                    public double getNearestBlankDistance() { return blank; }
                }) {
            @Override
            public void handleError( String message, Throwable t ) {
                // Records the failure for call() to report instead of the application's default
                // error handling.
                t.printStackTrace();
                error = t;
            }

            @Override
            public void simpleInitApp() {
                GuiGlobals.initialize(this);
                BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
                GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
            }
        };
        AppSettings settings = new AppSettings(true);
        settings.setAudioRenderer(null);
        settings.setFrameRate(60);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless);
        // Queued calls may all run before the first frame's states initialize: wait for them
        while( !call(() -> app.getStateManager().getState(TerrainState.class).isInitialized()) ) {
            Thread.sleep(20);
        }
    }

    @AfterAll
    static void stop() {
        app.stop(true);
    }

    static <T extends com.jme3.app.state.AppState> T off( T state ) {
        state.setEnabled(false);
        return state;
    }

    static <T> T call( Callable<T> call ) throws Exception {
        // Waits up to 30 seconds for the queued task; error is checked afterwards, so an app error
        // raised before or during the task fails the call.
        T result = app.enqueue(call).get(30, TimeUnit.SECONDS);
        if( error != null ) {
            throw new AssertionError(error);
        }
        return result;
    }

    /** The text of each label on the GUI root (the annotations and the status message sit there). */
    static List<String> texts() throws Exception {
        return call(() -> {
            List<String> result = new java.util.ArrayList<>();
            // Only direct children that are Labels count; labels nested inside other nodes are not
            // read.
            for( Spatial s : app.getStateManager().getState(GuiState.class).getGuiRoot().getChildren() ) {
                if( s instanceof Label ) {
                    result.add(((Label)s).getText());
                }
            }
            return result;
        });
    }

    /**
     * Drives the VisionEffectState by hand at 0.1 s per frame, so 10 frames are one simulated
     * second, and returns the filter's fade distance afterwards.
     */
    static float step( VisionEffectState vision, int frames ) throws Exception {
        return call(() -> {
            for( int i = 0; i < frames; i++ ) {
                vision.update(0.1f);
            }
            return app.getStateManager().getState(PostProcessingState.class).getPortalBlindness().getFadeDistance();
        });
    }

    @Test
    void portalBlindnessClearsAsTheViewLoads() throws Exception {
        pos.setObject(new Vec3d(0, 64, 0));
        PostProcessingState.PortalBlindness filter = call(() -> app.getStateManager().getState(PostProcessingState.class).getPortalBlindness());
        ed.setComponent(avatarId, VisionEffect.portalBlindness(new Vec3i(0, 64, 0)));
        VisionEffectState vision = new VisionEffectState();
        // The vision state is initialized but never attached, so it advances only through step and
        // reads the effect from the shared EntityData.
        call(() -> { vision.initialize(app.getStateManager(), app); return true; });

        // Starts fully blind
        assertTrue(filter.isEnabled());
        assertEquals(0, filter.getFadeDistance());
        assertEquals(0.3f, filter.getFadeMinimum());
        assertEquals(1, filter.getAlpha());

        // After the 3 second lead the view opens toward the nearest blank terrain, never past it
        blank = 50;
        // 30 frames of 0.1 s are exactly the 3 second lead, so the distance is still 0.
        assertEquals(0, step(vision, 30));
        float last = 0;
        // Twenty one-second steps: the distance may only grow, never past blank, and must end
        // exactly at 50.
        for( int i = 0; i < 20; i++ ) {
            float dist = step(vision, 10);
            assertTrue(dist >= last && dist <= 50, "fade distance:" + dist);
            last = dist;
        }
        assertEquals(50, last);
        assertTrue(texts().contains("You are experiencing portal blindness..."), "" + texts());

        // The terrain is loaded and the far view is off: it opens to the fog distance and asks
        // the server to clear it
        blank = 500;
        // Steps one simulated second at a time until the server call appears, giving up after 100
        // steps.
        for( int i = 0; i < 100 && actions.isEmpty(); i++ ) {
            step(vision, 10);
        }
        assertEquals(List.of(avatarId + ":" + VisionEffect.CLEAR_PORTAL_BLINDNESS), actions);
        // 2000 is the fog distance from the EnvironmentState stub.
        assertEquals(2000, filter.getFadeDistance());
        assertEquals(0.2f, filter.getFadeMinimum());
        assertTrue(texts().contains("...the portal blindness will clear in a moment."), "" + texts());

        // The server removes the effect: it fades out over 2 seconds and turns off
        ed.removeComponent(avatarId, VisionEffect.class);
        // One frame lets the state see the removal; the filter stays enabled while the fade runs.
        step(vision, 1);
        assertTrue(filter.isEnabled());
        // The fade advances in wall-clock time without further step calls, so about 1 s into the 2
        // s fade alpha must sit strictly between 0 and 1.
        Thread.sleep(1000);
        float alpha = call(() -> filter.getAlpha());
        assertTrue(alpha > 0 && alpha < 1, "alpha:" + alpha);
        // Polls every 50 ms, for up to 5 s, until the filter turns itself off.
        for( int i = 0; i < 100 && call(() -> filter.isEnabled()); i++ ) {
            Thread.sleep(50);
        }
        assertFalse(filter.isEnabled());
        assertEquals(0, filter.getAlpha());
    }

    @Test
    void overlaysShowTheirValues() throws Exception {
        pos.setObject(new Vec3d(0, 64, 0));
        ed.setComponent(avatarId, new Name("Tess"));
        // As read from the startup settings file: the default overlay and one of names
        ZenratiaConfig.getInstance().getStartupSettings().put(OverlaySettingsState.OVERLAYS_SETTING,
                ZenratiaConfig.fromJson("[{}, {value:'{character} of {world.name} {nothing}', anchor:{x:-1,y:-1}}]", List.class));
        // The first entry, an empty object, yields the default overlay of coordinate and time; the
        // second fills {character} and {world.name} from the avatar's name and the world name and
        // leaves the unknown {nothing} as written.
        OverlaySettingsState overlays = new OverlaySettingsState();
        call(() -> {
            app.getStateManager().attach(new ScreenAnnotationsState());
            app.getStateManager().attach(overlays);
            return true;
        });
        Thread.sleep(200);
        // The default overlay shows the x and z of (0, 64, 0) as "0 x 0" above the stub's time
        // string.
        assertTrue(texts().containsAll(List.of("0 x 0\nDay 3, 06:00", "Tess of Testworld {nothing}")), "" + texts());

        // The coordinate follows the avatar; a missing name shows as nothing
        call(() -> {
            pos.setObject(new Vec3d(12345.7, 64, -42.9));
            // With no Name component, {character} becomes empty text, as the next check expects.
            ed.removeComponent(avatarId, Name.class);
            return true;
        });
        Thread.sleep(200);
        // x 12345.7 and z −42.9 are cut toward zero to 12345 and −42, not floored to −43, then
        // grouped with the default locale's separator.
        String coordinate = String.format("%,d x %,d", 12345, -42);
        assertTrue(texts().containsAll(List.of(coordinate + "\nDay 3, 06:00", " of Testworld {nothing}")), "" + texts());

        // Disabled, its overlays leave the screen
        call(() -> { overlays.setEnabled(false); return true; });
        assertFalse(texts().stream().anyMatch(t -> t.contains("Testworld") || t.contains("Day 3")), "" + texts());

        // Added while the annotations are off, they show only once those are on again
        ScreenAnnotationsState screen = app.getStateManager().getState(ScreenAnnotationsState.class);
        // Both changes run in one task, so no frame sees the overlays enabled while the
        // annotations are on.
        call(() -> { screen.setEnabled(false); overlays.setEnabled(true); return true; });
        assertFalse(texts().stream().anyMatch(t -> t.contains("Testworld")), "" + texts());
        call(() -> { screen.setEnabled(true); return true; });
        assertTrue(texts().stream().anyMatch(t -> t.contains("Testworld")), "" + texts());
        call(() -> { overlays.setEnabled(false); return true; });
        // The overlays are disabled and the setting removed so the shared startup settings no
        // longer carry it.
        ZenratiaConfig.getInstance().getStartupSettings().remove(OverlaySettingsState.OVERLAYS_SETTING);
    }
}
