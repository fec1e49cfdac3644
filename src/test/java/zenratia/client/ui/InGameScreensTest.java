/*
 * Runs the in-game UI states headless under Session, a GameSessionState that attaches the screens
 * and configures its UI state machine, but answers for entity data, block materials and the game
 * and data sessions itself. The class's static state is shared by every test: start gives the
 * avatar StarterItems in ed and keeps their cell arrays in cells, starts the app, attaches the GUI
 * states and the session, and waits until they have initialized. Keys are pressed through the
 * InputManager, and frame waits for two app updates, counted by an attached state, before the
 * screens are checked.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.*;
import com.jme3.input.*;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.material.Material;
import com.jme3.scene.Node;
import com.simsilica.es.*;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.fsm.StateMachine;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.*;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.state.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.junit.jupiter.api.*;

import standin.server.StarterItems;
import zenratia.client.*;
import zenratia.client.ui.detail.DetailViewState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.client.view.input.*;
import zenratia.net.*;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.client.GameSessionState.*;

/**
 *  The in-game screens, headless, under a GameSessionState whose UI state
 *  machine is the real one; only its connection is a double.
 */
public class InGameScreensTest {

    static HeadlessWorldApp app;
    static EntityData ed = new DefaultEntityData();
    static EntityId avatar = ed.createEntity();
    /**
     * Holds the starter items' cell arrays by id; getDataSession's proxy serves getCellArray from
     * it.
     */
    static Map<CellArrayId, CellArray> cells = new HashMap<>();
    static Session session;
    /**
     * Incremented once per app update by the state attached in start; frame waits on it.
     */
    static AtomicLong frames = new AtomicLong();

    static class Session extends GameSessionState {
        /**
         * Counts calls to exit; the game menu test expects exactly one.
         */
        int exits;
        Map<String, Material> materials = new HashMap<>();
        Session() { super(null, true); }
        protected void initialize( Application app ) {
            // One unshaded material per block type name, skipping null entries in the type list.
            for( String name : ZenratiaGeometryFactory.getBlockTypes() ) {
                if( name == null ) continue;
                Material m = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
                m.setName(name);
                materials.put(name, m);
            }
            addChild(new ActivationInputState());
            addChild(new InGameMenuState(), true);
            addChild(new PlayerMenuState(), true);
            addChild(new BlockTypeSelectionState(), true);
            addChild(new HelpMenuState(), true);
            addChild(new ContainerViewState(), true);
            addChild(new DetailViewState(), true);
            addChild(new UserPromptState(), true);
            configureUiStateMachine();
        }
        /**
         * Counts the call, then sends T_EXIT to the UI state machine, which leaves it with no
         * current state.
         */
        public void exit() { exits++; trigger(T_EXIT); }
        public EntityData getEntityData() { return ed; }
        public Map<String, Material> getBlockMaterials() { return materials; }
        public GameSession getGameSession() {
            // Only getAvatar has an answer; every other call returns null, which would throw for a
            // method with a primitive result.
            return (GameSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GameSession.class },
                                                       (p, m, a) -> m.getName().equals("getAvatar") ? avatar : null);
        }
        public DataSession getDataSession() {
            // getCellArray looks its argument up in cells; any other method returns null.
            return (DataSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataSession.class },
                                                       (p, m, a) -> m.getName().equals("getCellArray") ? cells.get(a[0]) : null);
        }
        String current() throws Exception {
            // Reads the private uiFsm by reflection; null means the machine has no current state,
            // as after exit.
            StateMachine<String, String>.State s = ((StateMachine<String, String>)field(GameSessionState.class, "uiFsm").get(this)).getCurrentState();
            return s == null ? null : s.getId();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Set only when absent, so a settings folder given from outside is kept.
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("zenratia-settings").toString());
        }
        // Each cell array is stored under a new id "t" plus the current map size, so the first is
        // "t0" and the next "t1", and none collide.
        StarterItems.give(ed, avatar, c -> { CellArrayId id = new CellArrayId("t" + cells.size()); cells.put(id, c); return id; });
        app = HeadlessWorldApp.startApp();
        session = new Session();
        app.run(() -> {
            // The default mappings go onto Lemur's input mapper before the states attach, so the
            // key presses reach the game functions.
            MainGameFunctions.initializeDefaultMappings(GuiGlobals.getInstance().getInputMapper());
            app.getStateManager().attach(new AbstractAppState() {
                public void update( float tpf ) { frames.incrementAndGet(); }
            });
            app.getStateManager().attachAll(new PerspectiveGuiState(), new MessageState(), new CommandConsoleState(),
                                            new GameSettingsState(), session);
        });
        // UserPromptState is checked too, because the session being initialized does not cover it.
        app.waitFor("the states", () -> session.isInitialized() && app.getStateManager().getState(UserPromptState.class).isInitialized());
    }

    @AfterAll
    static void stop() { app.stop(); }

    static boolean on( Class<? extends BaseAppState> type ) throws Exception {
        // Reads the state inside app.call; a type that is not attached makes getState return null
        // and this throws.
        return app.call(() -> app.getStateManager().getState(type).isEnabled());
    }

    static Field field( Class<?> type, String name ) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases the key through the input manager, as a keyboard would. */
    static void press( int key ) throws Exception {
        // The InputManager takes key events only while this private flag is true, so it is set
        // around each event and cleared again.
        Field permitted = field(InputManager.class, "eventsPermitted");
        // A press then a release, each followed by frame so the UI reacts before the next step.
        for( boolean down : new boolean[] { true, false } ) {
            app.call(() -> {
                permitted.setBoolean(app.getInputManager(), true);
                app.getInputManager().onKeyEvent(new KeyInputEvent(key, '\0', down, false));
                permitted.setBoolean(app.getInputManager(), false);
                return null;
            });
            frame();
        }
    }

    static void frame() throws Exception {
        // Waits until the counter is two past its value at the start, checking every 5 ms; from 10
        // it returns once the counter reaches 12.
        for( long end = frames.get() + 2; frames.get() < end; Thread.sleep(5) );
    }

    static void assertScreen( String uiState, Class<? extends BaseAppState>... screens ) throws Exception {
        assertEquals(uiState, app.call(session::current));
        // Movement must be on in STATE_IN_GAME and off in every other UI state.
        assertEquals(STATE_IN_GAME.equals(uiState), on(MovementState.class), "movement in " + uiState);
        for( Class<? extends BaseAppState> s : screens ) assertTrue(on(s), s + " in " + uiState);
    }

    static <T> T find( Node root, Class<T> type, Predicate<T> test ) {
        List<T> found = new ArrayList<>();
        // Collects matches in depth-first order and returns the first; with none, get(0) throws.
        root.depthFirstTraversal(s -> { if( type.isInstance(s) && test.test(type.cast(s)) ) found.add(type.cast(s)); });
        return found.get(0);
    }

    @Test
    public void eachKeyOpensItsScreenAndClosesIt() throws Exception {
        // Each row is a key, the UI state it opens and the screens that must then be enabled.
        Object[][] keys = {
            { KeyInput.KEY_ESCAPE, STATE_GAME_MENU, InGameMenuState.class },
            { KeyInput.KEY_TAB, STATE_PLAYER_BOOK, PlayerMenuState.class },
            { KeyInput.KEY_I, STATE_CONTAINER_VIEW, ContainerViewState.class, UserPromptState.class },
            { KeyInput.KEY_L, STATE_DETAIL_VIEW, DetailViewState.class, UserPromptState.class },
            { KeyInput.KEY_B, STATE_SELECT_TYPE, BlockTypeSelectionState.class, UserPromptState.class },
            { KeyInput.KEY_F1, STATE_HELP, HelpMenuState.class } };
        for( Object[] k : keys ) {
            // The screen classes start at index 2, so rows with one screen and rows with two share
            // the loop.
            Class[] screens = Arrays.copyOfRange(k, 2, k.length, Class[].class);
            press((Integer)k[0]);
            assertScreen((String)k[1], screens);
            // The same key closes the screen again, back to in-game, with its screens disabled.
            press((Integer)k[0]);
            assertScreen(STATE_IN_GAME);
            for( Class s : screens ) assertFalse(on(s), s + " left open");
        }
        // openConsole toggles: the second call closes the console.
        app.run(session::openConsole);
        assertScreen(STATE_CONSOLE, CommandConsoleState.class);
        app.run(session::openConsole);
        assertScreen(STATE_IN_GAME);
        app.run(session::openConsole);
        app.run(session::closeConsole);
        assertScreen(STATE_IN_GAME);
        assertFalse(on(CommandConsoleState.class));
        app.run(session::openPrompt);
        assertScreen(STATE_PROMPT, UserPromptState.class);
        app.run(session::closePrompt);
        assertScreen(STATE_IN_GAME);
        // Two openPrompt calls while the player book is open end in STATE_BOOK_PROMPT, with the
        // book and the prompt both shown.
        press(KeyInput.KEY_TAB);
        app.run(session::openPrompt);
        app.run(session::openPrompt);
        assertScreen(STATE_BOOK_PROMPT, PlayerMenuState.class, UserPromptState.class);
        // Closing that prompt returns to the book, not to in-game.
        app.run(() -> session.trigger(T_CLOSE_PROMPT));
        assertScreen(STATE_PLAYER_BOOK, PlayerMenuState.class);
        app.run(session::closePlayerMenu);
        press(KeyInput.KEY_B);
        // In type selection, openPrompt leaves the state at STATE_SELECT_TYPE.
        app.run(session::openPrompt);
        assertScreen(STATE_SELECT_TYPE, BlockTypeSelectionState.class);
        press(KeyInput.KEY_I);    // any screen's key opens it from another screen
        assertScreen(STATE_CONTAINER_VIEW, ContainerViewState.class);
        assertFalse(on(BlockTypeSelectionState.class));
        Node popup = new Node("popup");
        // The popup is attached to the GUI node before it is opened; closing it must detach it
        // again.
        app.run(() -> { app.getGuiNode().attachChild(popup); session.openMiscPopup(popup); });
        assertScreen(STATE_MISC_POPUP);
        app.run(session::closeMiscPopup);
        assertScreen(STATE_IN_GAME);
        assertNull(popup.getParent());
    }

    @Test
    public void mapAndJournalOpenSwitchAndCloseTheBook() throws Exception {
        PlayerMenuState book = app.getStateManager().getState(PlayerMenuState.class);
        // Starts disabled and registers itself as the book's Map submenu when it initializes;
        // frame then gives it an update to initialize in.
        BaseAppState map = new BaseAppState() {
            { setEnabled(false); }
            protected void initialize( Application a ) { book.addSubmenu("Map", this); }
            protected void cleanup( Application a ) { }
            protected void onEnable() { }
            protected void onDisable() { }
        };
        app.run(() -> app.getStateManager().attach(map));
        frame();
        // J opens the journal, M switches to the map, M again closes the book, M reopens on the
        // map, J switches to the journal and J closes the book.
        int[] keys = { KeyInput.KEY_J, KeyInput.KEY_M, KeyInput.KEY_M, KeyInput.KEY_M, KeyInput.KEY_J, KeyInput.KEY_J };
        String[] pages = { "Journal", "Map", null, "Map", "Journal", null };
        for( int i = 0; i < keys.length; i++ ) {
            press(keys[i]);
            String page = pages[i];
            assertScreen(page == null ? STATE_IN_GAME : STATE_PLAYER_BOOK);
            assertEquals("Map".equals(page), map.isEnabled(), "map after key " + i);
            assertEquals("Journal".equals(page), on(PlayerMenuState.JournalPage.class), "journal after key " + i);
            if( page != null ) assertTrue(book.isSelected(page));
        }
    }

    @Test
    public void inventoryLaysOutTheAvatarsItems() throws Exception {
        press(KeyInput.KEY_I);
        // StarterItems gives the avatar three items.
        app.waitFor("the items", () -> app.getStateManager().getState(ContainerViewState.class).getItemViews().size() == 3);
        List<ItemView> views = app.call(() -> new ArrayList<>(app.getStateManager().getState(ContainerViewState.class).getItemViews()));
        assertEquals(3, views.size());
        Set<String> slots = new HashSet<>();
        for( ItemView v : views ) {
            assertNotNull(v.getParent(), v + " shown");
            assertFalse(((Node)((Node)v.getModel()).getChild(0)).getChildren().isEmpty(), v + " has geometry");
            // Slot coordinates are the translation divided by 5, with y negated; a view at (10,
            // -5) sits in slot (2, 1).
            int x = (int)(v.getLocalTranslation().x / 5), y = (int)(-v.getLocalTranslation().y / 5);
            // Every slot the item covers is added to the set, so a slot taken twice fails as an
            // overlap.
            for( int i = 0; i < v.getItemType().getXSlots(); i++ )
                for( int j = 0; j < v.getItemType().getYSlots(); j++ )
                    assertTrue(slots.add((x + i) + "," + (y + j)), v + " overlaps");
        }
        assertEquals(Set.of("Rock", "Box", "Snowball"), new HashSet<>(views.stream().map(v -> (String)v.getModel().getUserData("objectName")).toList()));
        press(KeyInput.KEY_I);
    }

    @Test
    public void gameMenuOpensSettingsAndExits() throws Exception {
        press(KeyInput.KEY_ESCAPE);
        Node gui = app.getStateManager().getState(GuiState.class).getGuiRoot();
        // Settings is clicked from the game menu that Escape opened.
        app.run(() -> find(gui, Button.class, b -> "Settings".equals(b.getText())).click());
        assertScreen(STATE_SETTINGS, GameSettingsState.class);
        GameSettingsState settings = app.getStateManager().getState(GameSettingsState.class);
        // Made before the slider moves, so update() reports the change.
        VersionedReference<Double> music = settings.createMusicVolumeReference();
        // Takes the first slider in the GUI node, which this test treats as the music volume.
        app.run(() -> find(app.getGuiNode(), Slider.class, x -> true).getModel().setValue(12));
        frame();
        assertTrue(music.update());
        assertEquals(12.0, music.get());
        // Escape from settings goes straight back to in-game.
        press(KeyInput.KEY_ESCAPE);
        assertScreen(STATE_IN_GAME);
        assertFalse(on(GameSettingsState.class));
        press(KeyInput.KEY_ESCAPE);
        app.run(() -> find(gui, Button.class, b -> "Exit".equals(b.getText())).click());
        assertEquals(1, session.exits);
        assertNull(app.call(session::current));
        assertFalse(on(InGameMenuState.class));
        // After exit, disabling and enabling the session starts the UI state machine over in
        // STATE_IN_GAME.
        app.run(() -> { session.setEnabled(false); session.setEnabled(true); });
        assertScreen(STATE_IN_GAME);
    }
}
