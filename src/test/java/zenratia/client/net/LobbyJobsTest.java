/*
 * Drives the lobby's character list and creation wizard from the test thread and checks the
 * results against the world's own entity data. openLobby makes a world under the JUnit temporary
 * directory, starts a single player session through ConnectJobsTest's Program and waits until the
 * network state is logged in and LobbyState is enabled. The helpers read private fields by
 * reflection and act on the GUI only inside p.run and p.call. press polls the lobby window's scene
 * graph until exactly one shown, enabled button has the text, then clicks it. The app is stopped
 * after each test.
 */
package zenratia.client.net;

import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.character.FabricName;
import zenratia.client.MainMenuState;
import zenratia.client.net.ConnectJobsTest.Program;
import zenratia.client.net.character.CharacterEditor;
import zenratia.client.net.character.Clothing;
import zenratia.client.net.character.ClothingEditor;
import zenratia.client.sound.Sound;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.CreditsState;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.client.net.ConnectJobsTest.field;

/**
 *  The lobby jobs through the real LobbyState, CharacterEditor and pages, in a
 *  single player world with the server stand-in on loopback.
 */
public class LobbyJobsTest {

    /**
     * JUnit gives this instance field a new directory for each test, so each test's world library
     * starts empty.
     */
    @TempDir
    File root;

    /**
     * Stays null if a test fails before openLobby assigns it, which stop checks.
     */
    private Program p;
    private LobbyState lobby;
    /**
     * The world the session serves; tests read its EntityData directly to see what the client's
     * actions changed.
     */
    private WorldManager world;

    @BeforeAll
    static void settings() throws Exception {
        // Reuses ConnectJobsTest's one-time setup, so both classes run under the same settings.
        ConnectJobsTest.settings();
    }

    @AfterEach
    void stop() {
        // Guards a test that failed before a Program was made; stop(true) waits for the app to end
        // before the next test.
        if( p != null ) {
            p.app.stop(true);
        }
    }

    void openLobby() throws Exception {
        // Fails at once when the port is taken, before any world is created.
        assertTrue(ConnectJobsTest.singlePlayerPortFree(), "single player port 8969 in use");
        world = WorldManager.createWorld(new WorldLibrary(root).createWorldInfo("Lobbyland", WorldFractalFactory.CONTINENTS, 7));
        p = new Program();
        p.network.realLobby = true;
        // Lemur makes no input mapper headless; the character editor maps its keys
        ConnectJobsTest.field(GuiGlobals.class, null, "inputMapper")
                       .set(GuiGlobals.getInstance(), p.call(() -> new InputMapper(p.app.getInputManager())));
        p.run(() -> {
            // A screen the size of a game window: the editor's pages need the room
            p.app.getCamera().resize(1600, 1000, true);
            p.state(MainMenuState.class).setEnabled(false);
            p.network.startSinglePlayer(world, null);
        });
        // Both conditions must hold; being logged in alone does not show that the lobby screen is
        // up.
        p.waitFor("the lobby", () -> NetworkState.STATE_LOGGED_IN.equals(p.current()) && p.state(LobbyState.class).isEnabled());
        lobby = p.state(LobbyState.class);
    }

    /**
     * Turns ConnectJobsTest.field's checked exceptions into RuntimeException so it can be used
     * inside the lambdas given to waitFor, run and call. The result type is inferred from the
     * caller and is not checked here.
     */
    static <T> T f( Object o, String name ) {
        try {
            return field(o, name);
        } catch( Exception e ) {
            throw new RuntimeException(e);
        }
    }

    CharacterEditor editor() {
        return f(lobby, "editor");
    }

    /**
     * Indexes the editor's private basePages array; create uses page 1 for the race list and page
     * 4 for the name field, and the empty-name test reads page 0's text.
     */
    Object page( int i ) {
        return ((Object[])f(editor(), "basePages"))[i];
    }

    String title() {
        return ((Label)f(editor(), "title")).getText();
    }

    /**
     * Keeps the order of the lobby's characters list, so the assertions on sorted names test the
     * lobby's own ordering.
     */
    List<String> names() {
        List<String> result = new ArrayList<>();
        for( Entity e : (VersionedList<Entity>)f(lobby, "characters") ) {
            result.add(e.get(Name.class).getName());
        }
        return result;
    }

    /** Clicks the shown button with the text, once it is there. */
    void press( String text ) throws Exception {
        List<ActionButton> found = new ArrayList<>();
        p.waitFor("button " + text, () -> {
            // Cleared on each poll so matches from an earlier poll are not counted again.
            found.clear();
            ((Node)f(lobby, "window")).depthFirstTraversal(new SceneGraphVisitorAdapter() {
                public void visit( Node n ) {
                    // Buttons culled with CullHint.Always are hidden, so pages that are still
                    // attached but not shown give no duplicates.
                    if( n instanceof ActionButton && text.equals(((ActionButton)n).getText())
                        && n.getCullHint() != Spatial.CullHint.Always ) {
                        found.add((ActionButton)n);
                    }
                }
            });
            // Keeps polling while the text matches no button or more than one, or the single match
            // is disabled.
            return found.size() == 1 && found.get(0).isEnabled();
        });
        // Clicks the button found by the last poll, the one that passed the check.
        p.run(() -> found.get(0).click());
    }

    /**
     * Reads the current popup as "title: message" and closes it in the same call, so the next
     * popup check starts with none open.
     */
    String popup() throws Exception {
        p.waitFor("a popup", () -> p.state(OptionPanelState.class).getCurrent() != null);
        return p.call(() -> {
            String s = p.state(OptionPanelState.class).getCurrent().getTitle() + ": "
                       + p.state(OptionPanelState.class).getCurrent().getMessage();
            p.state(OptionPanelState.class).close();
            return s;
        });
    }

    /** Creates a character through the wizard: Info, Race, Appearance, Summary. */
    EntityId create( String race, String name ) throws Exception {
        press("Create Character");
        press("Next");
        // Looks the index up in the editor's own race list, so the selection matches the named
        // race whatever the list order.
        int index = p.call(() -> editor().getRaces().getRaces().indexOf(editor().getRaces().getRace(race)));
        p.run(() -> ((ListBox<?>)f(page(1), "list")).getSelectionModel().setSelection(index));
        press("Next");
        p.run(() -> ((TextField)f(page(4), "nameField")).setText(name));
        press("Save and Continue");
        // The save moves the wizard to its Summary page; waiting for that title means the
        // character has been saved and has an id.
        p.waitFor("the summary", () -> "Summary".equals(title()));
        return p.call(() -> editor().getCharacter().getId());
    }

    @Test
    void theListShowsThePlayersCharactersSortedAndFollowsTheServer() throws Exception {
        openLobby();
        EntityData sed = world.getEntityData();
        CharacterSession session = p.call(() -> p.state(ConnectionState.class).getService(CharacterSession.class));
        EntityData ced = p.call(() -> p.state(ConnectionState.class).getEntityData());
        // Characters are made through the session rather than the GUI, so the list has to follow
        // changes coming from the server.
        EntityId zed = session.createCharacter("Zed", Race.create("elf-male", ced));
        session.createCharacter("Anna", Race.create("dwarf-female", ced));
        // Another player's character is not listed
        EntityId other = sed.createEntity();
        sed.setComponents(other, new Name("Bob"), new CreatedBy(sed.createEntity()), ObjectTypeInfo.create("PlayerCharacter", sed));
        p.waitFor("two characters", () -> names().size() == 2);
        // Zed was created first, yet Anna comes first: the list is sorted by name, not by creation
        // order.
        assertEquals(List.of("Anna", "Zed"), p.call(this::names));

        // Trashing on the server removes the character from the list without any action in the
        // lobby.
        session.runCharacterAction(zed, zed, "moveToTrash");
        p.waitFor("one character", () -> names().size() == 1);
        assertEquals(List.of("Anna"), p.call(this::names));
    }

    @Test
    void createSaveSelectAndDeleteThroughTheEditor() throws Exception {
        openLobby();
        EntityData sed = world.getEntityData();
        // The empty-name check, and Back on the first page after a change
        press("Create Character");
        // A new world has no characters for this player.
        assertEquals(List.of(), p.call(this::names));
        assertTrue(p.call(() -> ((Label)f(page(0), "text")).getText()).startsWith("Welcome to the lobby."));
        press("Back");
        press("Create Character");
        press("Next");
        press("Next");
        assertEquals("Appearance", p.call(this::title));
        press("Save and Continue");
        // Saving with no name shows a popup and leaves the wizard on Appearance.
        assertEquals("Unable To Save: Please enter a character name.", popup());
        assertEquals("Appearance", p.call(this::title));
        press("Back");
        press("Back");
        assertEquals("Info", p.call(this::title));
        press("Back");
        // Back on the first page asks before dropping the half-made character; cancelEdit below
        // answers that question.
        assertEquals("Really cancel?: Cancel character creation?", popup());
        p.run(() -> lobby.cancelEdit());
        // After cancelling, the character list is attached to the scene again.
        assertTrue(p.call(() -> ((Node)f(lobby, "charMgr")).getParent() != null), "the list is back");

        EntityId brynn = create("elf-female", "Brynn");
        p.waitFor("listed", () -> names().contains("Brynn"));
        assertEquals("elf-female", sed.getComponent(brynn, Race.class).getTypeName(sed));
        assertEquals(0.85f, sed.getComponent(brynn, SkinColor.class).getColor().r, 0.001f);
        List<String> worn = new ArrayList<>();
        // Every worn item must name Brynn as its ClothingInfo parent; the names are sorted before
        // comparing because findEntities gives no fixed order.
        for( EntityId e : sed.findEntities(WornBy.filter(brynn), WornBy.class) ) {
            assertEquals(brynn, sed.getComponent(e, ClothingInfo.class).getParent());
            worn.add(sed.getComponent(e, ClothingInfo.class).getName());
        }
        worn.sort(null);
        assertEquals(List.of("Burlap Shirt", "Burlap Shorts"), worn);

        // A recoloured design is made and worn on save
        Clothing green = p.call(() -> ClothingEditor.fromTemplate(editor().getClothingTemplateIndex().getTemplate("Burlap Shirt")));
        // Option 0's first fabric is recoloured to its third; the check below expects that to be
        // Burlap Green.
        FabricName natural = green.getTemplate().getOptions().get(0).getTargetFabric();
        green.addTransform(natural, green.getTemplate().getOptions().get(0).getFabrics().get(2));
        // setWorn and saveCharacter run in one call, so the save sees the new worn list.
        p.run(() -> {
            editor().setWorn(List.of(green));
            lobby.saveCharacter();
        });
        EntityId made = sed.findEntity(WornBy.filter(brynn), WornBy.class);
        // Only the recoloured shirt is worn now, so exactly one item is worn by Brynn.
        assertEquals(1, sed.findEntities(WornBy.filter(brynn), WornBy.class).size());
        String shape = sed.getComponent(made, com.simsilica.ext.mphys.ShapeInfo.class).getShapeName(sed);
        DataSession data = p.call(() -> p.state(ConnectionState.class).getService(DataSession.class));
        // The shape name starts with "fab:"; the rest is the id of the cell array the design's
        // cells are stored in.
        CellArray cells = data.getCellArray(CellArrayId.fromString(shape.substring("fab:".length())));
        assertEquals(FabricTypeIndex.findType("Burlap", "Green"), FabricUtils.toFabric(cells.getCell(0, 0, 0)));

        p.run(() -> lobby.cancelEdit());
        create("human-male", "Aldo");
        p.waitFor("both listed", () -> names().equals(List.of("Aldo", "Brynn")));

        // A saved character shows read-only, with Delete and Play
        p.run(() -> lobby.cancelEdit());
        // Index 1 is Brynn because the list is sorted as Aldo, Brynn.
        p.run(() -> ((ListBox<?>)f(lobby, "characterList")).getSelectionModel().setSelection(1));
        p.waitFor("Brynn's summary", () -> editor().getCharacter() != null && editor().isReadOnly());
        assertEquals("Summary", p.call(this::title));
        press("Delete");
        assertEquals("Delete Character?: Really delete 'Brynn'?", popup());
        // The confirmation popup was closed by popup(), so the trash action is called directly.
        p.run(() -> lobby.moveToTrash());
        p.waitFor("Brynn gone", () -> names().equals(List.of("Aldo")));
        // A deleted character keeps its entity; only its object type becomes Trash.
        assertEquals("Trash", sed.getComponent(brynn, ObjectTypeInfo.class).getTypeName(sed));
    }

    @Test
    void playSavesStartsTheLoadingViewAndAFailureReturnsToTheLobby() throws Exception {
        openLobby();
        List<String> music = new ArrayList<>();
        // A SoundState that plays nothing and only records the music names asked for, so the test
        // can check which music Play starts.
        p.run(() -> p.app.getStateManager().attach(new SoundState() {
            protected void initialize( com.jme3.app.Application app ) {}
            protected void onEnable() {}
            public void update( float tpf ) {}
            public Sound playMusic( String name, float fade ) {
                music.add(name);
                return null;
            }
            public void stopAll( float fade ) {}
        }));
        EntityId aldo = create("human-male", "Aldo");
        press("Play");
        // Play asks for the loading music once.
        assertEquals(List.of("Loading Music"), music);
        CreditsState blurbs = f(lobby, "blurbs");
        // The loading view's CreditsState is the lobby's blurbs field and has seven entries.
        assertEquals(7, ((List<?>)f(blurbs, "credits")).size());
        assertTrue(p.call(() -> p.app.getStateManager().hasState(blurbs)));
        // After Play the network state has moved on from logged in.
        assertNotEquals(NetworkState.STATE_LOGGED_IN, p.call(p::current));
        assertEquals("Aldo", world.getName(aldo));

        // Entering the world may fail here; then the lobby comes back and still works
        p.waitFor("the game or the lobby", () -> p.state(zenratia.client.GameSessionState.class) != null
                                                 || lobby.isEnabled());
        // When the lobby returns, the loading view must be gone and the wizard must still open.
        if( p.call(lobby::isEnabled) ) {
            assertFalse(p.call(() -> p.app.getStateManager().hasState(blurbs)));
            p.run(() -> lobby.cancelEdit());
            press("Create Character");
            assertEquals("Info", p.call(this::title));
        }
    }
}
