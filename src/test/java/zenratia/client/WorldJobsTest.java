/*
 * Exercises world creation, listing, selection and loading through WorldListState and
 * CreateWorldState in one shared HeadlessWorldApp. It also covers seed parsing, name filtering,
 * map previews, progress trackers and the splash rotation. Private fields of the dialogs are read
 * by reflection, and every read or change of UI state runs on the render thread through app.call,
 * app.run or app.waitFor. Worlds are written into the world library under the settings folder,
 * which is never cleared, so each test uses its own world names.
 */
package zenratia.client;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.ProgressBar;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.progress.view.TrackerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenratia.GameConstants;
import zenratia.client.ui.MapPreview;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.*;

/**
 *  The world jobs through the real dialogs in a headless application: create
 *  (CreateWorldState), list and select (WorldListState), load by folder.
 */
public class WorldJobsTest {

    /**
     * Started once for all tests; list and create are looked up from its state manager once and
     * reused.
     */
    private static HeadlessWorldApp app;
    private static WorldListState list;
    private static CreateWorldState create;

    @BeforeAll
    static void startApp() throws Exception {
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY,
                               Files.createTempDirectory("zenratia-settings").toString());
        }
        // Never make worlds in a real settings folder when the config was made before the property was set.
        File dir = new File(System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY));
        // The world library folder must sit directly in the settings folder; otherwise every test
        // is skipped.
        assumeTrue(dir.getAbsoluteFile().equals(ZenratiaConfig.getInstance().getWorldLibrary().getAbsoluteFile().getParentFile()));

        app = HeadlessWorldApp.startApp();
        list = app.call(() -> app.getStateManager().getState(WorldListState.class));
        create = app.call(() -> app.getStateManager().getState(CreateWorldState.class));
    }

    @AfterAll
    static void stopApp() {
        // app stays null when the assumption above aborted before the application started.
        if( app != null ) {
            app.stop(true);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field( Object o, String name ) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields inherited from a
        // superclass are not found. The cast is unchecked, so a wrong type fails at the caller's
        // assignment.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
    }

    static void setText( String fieldName, String text ) throws Exception {
        TextField field = field(create, fieldName);
        app.run(() -> field.setText(text));
    }

    /**
     *  Creates a world through the Create New World dialog opened from the
     *  world list, as the main menu does, and returns the started world.
     */
    static WorldManager createWorld( String name, String seed ) throws Exception {
        CompletableFuture<WorldManager> started = new CompletableFuture<>();
        app.run(() -> {
            // The list is opened with a callback that completes started, then the create dialog is
            // opened from it. The test expects generate to hand the started world to that
            // callback.
            list.selectWorld("Select World", started::complete);
            list.createNewWorld();
        });
        setText("nameField", name);
        setText("seedField", seed);
        app.run(() -> create.generate());
        WorldManager world = started.get(60, TimeUnit.SECONDS);
        // The dialog closes after the world is handed over, so its closing is waited for
        // separately.
        app.waitFor("dialog closed", () -> !create.isEnabled());
        return world;
    }

    static int indexOf( String name ) throws Exception {
        // The list is read inside call, so it is walked on the render thread, the same thread that
        // changes it.
        VersionedList<WorldInfo> worlds = field(list, "worlds");
        return app.call(() -> {
            for( int i = 0; i < worlds.size(); i++ ) {
                if( worlds.get(i).getName().equals(name) ) {
                    return i;
                }
            }
            // -1 means the world is not in the list; callers assert on it.
            return -1;
        });
    }

    /**
     *  Opens the world list (which rereads the library) and selects the named world.
     */
    static WorldInfo openAndSelect( String name ) throws Exception {
        app.run(() -> {
            // Disabling first makes the following selectWorld a fresh opening of the list.
            list.setEnabled(false);
            list.selectWorld("Select World", w -> {});
        });
        int index = indexOf(name);
        assertTrue(index >= 0, name + " is not listed");
        ListBox<?> box = field(list, "worldList");
        // Cleared first so that the same index selected again still counts as a new selection
        app.run(() -> box.getSelectionModel().clear());
        // Waiting until the state has dropped its selected world makes sure the new selection
        // below is seen as a change.
        app.waitFor("no selection", () -> {
            try {
                return field(list, "selectedWorld") == null;
            } catch( Exception e ) {
                throw new RuntimeException(e);
            }
        });
        app.run(() -> box.getSelectionModel().setSelection(index));
        // The selection reaches selectedWorld only through the state, so it is polled until the
        // named world is there.
        app.waitFor("selection of " + name, () -> {
            try {
                WorldInfo selected = field(list, "selectedWorld");
                return selected != null && selected.getName().equals(name);
            } catch( Exception e ) {
                throw new RuntimeException(e);
            }
        });
        return field(list, "selectedWorld");
    }

    static String text( String labelName ) throws Exception {
        Label label = field(list, labelName);
        return app.call(() -> label.getText());
    }

    static boolean refreshMapShown() throws Exception {
        Button refreshMap = field(list, "refreshMap");
        // The button counts as shown while it is attached to a parent.
        return app.call(() -> refreshMap.getParent() != null);
    }

    @Test
    public void seedIsDecimalElseHexElseHash() throws Exception {
        // Decimal is tried first, so "100" gives 100 and "-42" gives -42. "1f" is not decimal, but
        // as hex it is 31. "hello" is neither, so it falls back to its String hash.
        // "ffffffffffffffff" is too large for a signed long in hex, so it also falls back to the
        // hash.
        Object[][] cases = {
            { "100", 100L }, { "-42", -42L }, { "1f", 31L }, { "hello", (long)"hello".hashCode() },
            { "ffffffffffffffff", (long)"ffffffffffffffff".hashCode() }, { "", null }
        };
        for( Object[] c : cases ) {
            setText("seedField", (String)c[0]);
            assertEquals(c[1], app.call(() -> create.getSeed()), "seed text:" + c[0]);
        }
    }

    @Test
    public void nameFieldTakesOnlyLettersDigitsAndSomeMarks() throws Exception {
        TextField name = field(create, "nameField");
        String typed = app.call(() -> {
            name.setText("");
            for( char c : "My/World:2*_x-y.z w".toCharArray() ) {
                // Each character is inserted on its own, so each one passes the field's filter
                // separately. "/", ":" and "*" are dropped, while letters, digits, "_", "-", "."
                // and the space are kept.
                name.getDocumentModel().insert(c);
            }
            return name.getText();
        });
        assertEquals("MyWorld2_x-y.z w", typed);
    }

    @Test
    public void generateWithoutNameOrSeedDoesNothing() throws Exception {
        File library = list.getWorldLibrary().getRoot();
        // The library is counted before and after, so an unchanged count shows that no world
        // folder was written.
        int before = library.list().length;
        // Opened so that generate acts on a visible dialog, which must stay open after the refused
        // attempts.
        app.run(() -> create.setEnabled(true));

        setText("nameField", "");
        setText("seedField", "5");
        app.run(() -> create.generate());
        setText("nameField", "No Seed");
        setText("seedField", "");
        app.run(() -> create.generate());

        assertEquals(before, library.list().length);
        assertTrue(app.call(() -> create.isEnabled()));
        app.run(() -> create.cancel());
        assertFalse(app.call(() -> create.isEnabled()));
    }

    @Test
    public void fractalSelectorListsTheFractalTypes() throws Exception {
        Selector<String> selector = field(create, "fractalField");
        // The selector offers exactly the factory's fractal types, and one is chosen even before
        // the user picks.
        assertEquals(WorldFractalFactory.getFractalTypes(), app.call(() -> selector.getModel()));
        assertNotNull(app.call(() -> create.getFractal()));
    }

    @Test
    public void randomAndPreviewRenderAMapUnderTheTracker() throws Exception {
        app.run(() -> create.setEnabled(true));
        app.run(() -> create.random());
        // random fills in a seed, which preview needs.
        assertNotNull(app.call(() -> create.getSeed()));

        MapPreview preview = field(create, "mapPreview");
        Label image = field(preview, "preview");
        // Before any preview, the label shows only the text "Preview" and no image.
        assertEquals("Preview", app.call(() -> image.getText()));
        assertNull(app.call(() -> image.getIcon()));

        TrackerView tracker = field(create, "trackerView");
        app.run(() -> create.preview());
        // While the map renders, the tracker view sits on the preview's overlay root; it is
        // removed once the image is shown.
        assertSame(preview.getOverlayRoot(), app.call(() -> tracker.getParent()));
        app.waitFor("preview map", () -> image.getIcon() != null);
        assertNull(app.call(() -> tracker.getParent()));
        app.run(() -> create.cancel());
    }

    @Test
    public void trackerViewShowsTheOpenTrackers() throws Exception {
        TrackerView view = app.call(() -> new TrackerView());
        Container bars = field(view, "bars");
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The worker opens a tracker, sets it to step 1 of 4 and then waits, keeping the tracker
        // open until the test releases it.
        Thread worker = new Thread(() -> {
            ProgressTracker t = ProgressTrackers.openTracker("Working...");
            t.setMax(4);
            t.increment();
            opened.countDown();
            try {
                done.await();
            } catch( InterruptedException e ) {
                throw new RuntimeException(e);
            }
            t.close(true);
        });
        worker.start();
        try {
            opened.await();
            assertEquals("Working...", app.call(() -> {
                // updateLogicalState makes the view take up the trackers open at that moment.
                view.updateLogicalState(0);
                return view.getVisibleTrackers().get(0).getName();
            }));
            ProgressBar bar = app.call(() -> (ProgressBar)bars.getChild(0));
            // The bar shows the name followed by done/max, and 1 of 4 gives 0.25.
            assertEquals("Working...  1/4", app.call(() -> bar.getMessage()));
            assertEquals(0.25, app.call(() -> bar.getProgressPercent()), 1e-6);

            // A filter that rejects the worker thread hides its tracker even though the tracker is
            // still open.
            app.run(() -> view.setMainThreadFilter(t -> t != worker));
            assertFalse(app.call(() -> view.getVisibleTrackers().stream().anyMatch(t -> t.getName().equals("Working..."))));
        } finally {
            // Released and joined in finally, so the worker never stays blocked when an assertion
            // fails.
            done.countDown();
            worker.join();
        }
        app.run(() -> view.setMainThreadFilter(null));
        // Once the tracker is closed and the filter cleared, an update leaves no bars.
        assertEquals(0, (int)app.call(() -> {
            view.updateLogicalState(0);
            return bars.getChildren().size();
        }));
    }

    @Test
    public void splashRotationStartsOverInAShorterList() throws Exception {
        ProgressState progress = app.call(() -> app.getStateManager().getState(ProgressState.class));
        String splash = "Splash/loading1.jpg";
        VersionedHolder<String> shown = field(progress, "splash");
        // After two picks in a three-image list, the position is past the end of a one-image list.
        // The pick must start over and show the only image.
        assertEquals(splash, app.call(() -> {
            progress.setSplashImages(Arrays.asList("Splash/a.jpg", "Splash/b.jpg", "Splash/c.jpg"));
            progress.pickImage();
            progress.pickImage();
            progress.setSplashImages(Arrays.asList(splash));
            progress.pickImage();
            return shown.getObject();
        }));
    }

    @Test
    public void generateCreatesLoadsAndStartsTheWorld() throws Exception {
        WorldManager world = createWorld("Generated World", "4242");
        try {
            WorldInfo info = world.getInfo();
            assertEquals("Generated World", info.getName());
            // "4242" parses as decimal, so the stored seed is 4242.
            assertEquals(4242L, info.getSeed());
            assertNotNull(info.getSpawnPoint());

            // The spawn point is kept in the stored info
            WorldInfo stored = list.getWorldLibrary().loadWorldInfo(info.getDirectory());
            assertEquals(info.getSpawnPoint(), stored.getSpawnPoint());

            // The sedectile under the spawn point was generated and stored
            SedectileId center = SedectileId.fromWorld(info.getSpawnPoint());
            assertTrue(world.getSedectileManager().getFile(center).exists());
            assertNotNull(world.getSedectileManager().getSedectile(center, false));
            assertTrue(info.getFile(GameConstants.MAP_PREVIEW_IMAGE).exists());

            // Starting the world leaves the list closed.
            assertFalse(app.call(() -> list.isEnabled()));
        } finally {
            world.close();
        }
    }

    @Test
    public void generateLoadsTheSedectilesAroundASpawnAwayFromTheOrigin() throws Exception {
        // Seed 4 spawns at x -895, in the sedectile west of the origin's
        WorldManager world = createWorld("Western World", "4");
        try {
            // The corner of the spawn's sedectile in world units. At -16384, it is one sedectile
            // width west of the origin.
            Vec3i corner = SedectileId.fromWorld(world.getInfo().getSpawnPoint()).getWorld(null);
            assertEquals(-16384, corner.x);
            // The view radius from the corner reaches the sedectiles west and north of it
            File[] stored = new File(world.getInfo().getDirectory(), "sedectiles").listFiles();
            // Exactly four files are stored: the corner's sedectile and those west, north and
            // northwest of it, as the loops below check for offsets -1 and 0 on x and z.
            assertEquals(4, stored.length);
            for( int x = -1; x <= 0; x++ ) {
                for( int z = -1; z <= 0; z++ ) {
                    SedectileId id = SedectileId.fromWorld(corner.add(x * 16384, 0, z * 16384));
                    assertTrue(world.getSedectileManager().getFile(id).exists(), "not loaded:" + id);
                }
            }
        } finally {
            world.close();
        }
    }

    @Test
    public void worldsListAgainWithTheirDetailsAndMaps() throws Exception {
        // Closed at once, since only the listing is checked.
        createWorld("Listed One", "1111").close();
        createWorld("Listed Two", "2222").close();

        WorldInfo one = openAndSelect("Listed One");
        assertEquals("Listed One", text("worldName"));
        assertEquals("1111", text("seed"));
        assertEquals(one.getFractalName(), text("fractalType"));
        // %tF formats today's date as year-month-day, the form the list shows for a newly created
        // world.
        assertEquals(String.format("%tF", new java.util.Date()), text("createdDate"));
        // A fresh world has its preview file, so the refresh button is hidden and no message is
        // shown.
        assertFalse(refreshMapShown());
        assertEquals("", text("message"));

        WorldInfo two = openAndSelect("Listed Two");
        assertEquals("2222", text("seed"));

        // The maps of two seeds differ
        int[] pixels1 = one.getPreview().getRGB(0, 0, 384, 384, null, 0, 384);
        int[] pixels2 = two.getPreview().getRGB(0, 0, 384, 384, null, 0, 384);
        assertFalse(Arrays.equals(pixels1, pixels2));

        // A library opened anew on the same folder finds both
        WorldLibrary again = new WorldLibrary(ZenratiaConfig.getInstance().getWorldLibrary());
        again.refreshList();
        long found = again.getWorlds().stream().filter(w -> w.getName().startsWith("Listed ")).count();
        assertEquals(2, found);
        app.run(() -> list.cancel());
    }

    @Test
    public void missingPreviewFileBringsBackRefreshMap() throws Exception {
        WorldManager world = createWorld("Refreshed", "77");
        world.close();
        WorldInfo info = world.getInfo();
        File image = info.getFile(GameConstants.MAP_PREVIEW_IMAGE);
        // Removing the preview file is what makes the list offer the refresh button.
        assertTrue(image.delete());

        openAndSelect("Refreshed");
        assertTrue(refreshMapShown());

        app.run(() -> list.refreshMap());
        // The file is back by the time run returns, and the button is hidden again.
        assertTrue(image.exists());
        assertFalse(refreshMapShown());

        // Selecting the world again keeps the button hidden, since the file now exists.
        openAndSelect("Refreshed");
        assertFalse(refreshMapShown());
        app.run(() -> list.cancel());
    }

    @Test
    public void worldWithOtherDbVersionsIsMarkedInvalid() throws Exception {
        WorldManager world = createWorld("Old World", "5");
        world.close();
        File json = world.getInfo().getFile(WorldLibrary.WORLD_INFO);
        String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // Rewrites the entities version in the stored JSON from 1 to 0. This depends on the file
        // containing exactly that key, a colon, a space and 1.
        Files.write(json.toPath(), text.replace("\"entities\": 1", "\"entities\": 0").getBytes(StandardCharsets.UTF_8));

        WorldInfo old = openAndSelect("Old World");
        assertEquals("This world DB is incompatible with this software version.", text("message"));
        ListBox<WorldInfo> box = field(list, "worldList");
        // The list's cell renderer marks the world with an "[Invalid] " prefix.
        assertEquals("[Invalid] Old World", app.call(() -> ((Label)box.getCellRenderer().getView(old, false, null)).getText()));
        app.run(() -> list.cancel());
    }

    @Test
    public void selectLoadsTheSelectedWorld() throws Exception {
        createWorld("Selected", "99").close();
        CompletableFuture<WorldManager> loaded = new CompletableFuture<>();
        openAndSelect("Selected");
        // Reopening with a new callback keeps the selection made above, so select() loads the
        // selected world into that callback.
        app.run(() -> list.selectWorld("Select World", loaded::complete));
        app.run(() -> list.select());
        WorldManager world = loaded.get(60, TimeUnit.SECONDS);
        try {
            assertEquals("Selected", world.getInfo().getName());
            app.waitFor("list closed", () -> !list.isEnabled());
        } finally {
            world.close();
        }
    }

    @Test
    public void lastWorldLoadsByItsFolder() throws Exception {
        WorldManager created = createWorld("Continued", "31337");
        String dir = created.getInfo().getDirectory();
        created.close();

        // What "Continue Last World..." keeps and checks
        GameInfo lastGame = new GameInfo(dir, "player", null, null);
        assertTrue(new File(lastGame.worldDir).exists());

        CompletableFuture<WorldManager> loaded = new CompletableFuture<>();
        // loadWorld takes the folder path alone and hands the loaded world to the callback.
        app.run(() -> list.loadWorld(lastGame.worldDir, loaded::complete));
        WorldManager world = loaded.get(60, TimeUnit.SECONDS);
        try {
            assertEquals("Continued", world.getInfo().getName());
            assertEquals(31337L, world.getInfo().getSeed());
        } finally {
            world.close();
        }
    }
}
