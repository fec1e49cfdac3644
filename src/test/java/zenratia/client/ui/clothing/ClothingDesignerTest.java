/*
 * Exercises the clothing selector and editor states on a headless app. Their GameSessionState
 * answers with the local ed and a GameSession backed by ClothingDesigns, which keeps cell arrays
 * in a temporary folder. The transforms and editsOnOneBuilder tests work on ClothingBuilder alone.
 * Each job test shares the one editor and begins with newDesign, then acts as a user would:
 * setting fields, sending keys and mouse events through the InputManager, and pointing at dummy
 * parts by projecting a local point to GUI coordinates. Results are read from the builders' cells,
 * the EditHistory count and the saved entities.
 */
package zenratia.client.ui.clothing;

import com.jme3.input.InputManager;
import com.jme3.input.event.*;
import com.jme3.math.*;
import com.jme3.scene.*;
import com.simsilica.es.*;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.*;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.io.File;
import java.lang.invoke.*;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.*;

import standin.server.ClothingDesigns;
import zenratia.client.*;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.edit.CompositeEdit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.es.*;
import zenratia.fabric.*;
import zenratia.net.*;
import zenratia.shape.ShapeName;

import static com.jme3.input.KeyInput.*;
import static org.junit.jupiter.api.Assertions.*;

/** The clothing states, headless, over a local EntityData and the server's ClothingDesigns. */
public class ClothingDesignerTest {

    static HeadlessWorldApp app;
    static EntityData ed = new DefaultEntityData();
    static EntityId avatar = ed.createEntity();
    static File cells;
    static ClothingDesigns designs;
    static ClothingSelectorState selector;
    static ClothingEditorState editor;
    static PlayerMenuState menu;
    /**
     * Fabric type indexes looked up once in start, after FabricTest.indexes has run.
     */
    static int burlap, linen;
    // The middles of cell (3, 10) on the body's front and of (23, 11) on the hat brim's top
    static final Vector3f BODY = new Vector3f(-0.2f + 0.4f * 3.48f / 12.96f, 1.225f, 0.1f);
    static final Vector3f BRIM = new Vector3f(-0.18f + 0.36f * 11.48f / 12.96f, 1.77f, -0.18f + 0.36f * 2.48f / 2.96f);

    @BeforeAll
    static void start() throws Exception {
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, Files.createTempDirectory("settings").toString());
        }
        // Loads the fabric indexes before findType is used.
        FabricTest.indexes();
        burlap = FabricTypeIndex.findType("Burlap", "Natural");
        linen = FabricTypeIndex.findType("Linen", "White");
        cells = Files.createTempDirectory("cells").toFile();
        // Kept in a static field so job7 can open a second ClothingDesigns over the same folder
        // and compare.
        designs = new ClothingDesigns(ed, cells);
        GameSession session = new GameSession() {
            public EntityId getAvatar() { return avatar; }
            // Actions are ignored; only cell arrays and saves go to designs, saved for the avatar.
            public void runAction( EntityId target, String action, Object... args ) { }
            public CellArray getCellArray( CellArrayId id ) { return designs.getCellArray(id); }
            public void saveClothingData( ClothingData clothing ) { designs.save(avatar, clothing); }
        };
        app = HeadlessWorldApp.startApp();
        app.run(() -> {
            GameSessionState gs = new GameSessionState(null, true) {
                // Empty stateAttached and initialize keep the session from setting itself up; the
                // clothing states use only the answers overridden here.
                public void stateAttached( com.jme3.app.state.AppStateManager sm ) { }
                protected void initialize( com.jme3.app.Application app ) { }
                public GameSession getGameSession() { return session; }
                public EntityData getEntityData() { return ed; }
                public com.simsilica.mblock.geom.GeometryFactory getModelGeometryFactory() {
                    com.jme3.material.Material grass = new com.jme3.material.Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
                    // One material, for the block type at index 1 of the type list.
                    return new ZenratiaGeometryFactory(true, java.util.Map.of(ZenratiaGeometryFactory.getBlockTypes()[1], grass));
                }
            };
            gs.setEnabled(false);
            selector = new ClothingSelectorState();
            editor = new ClothingEditorState();
            menu = new PlayerMenuState();
            app.getStateManager().attachAll(new PerspectiveGuiState(), gs, menu, selector, editor);
        });
        // Gives the attached states updates to initialize before any test runs.
        frames(2);
    }

    @AfterAll
    static void stop() {
        app.stop(true);
    }

    static void frames( int n ) throws Exception {
        for( int i = 0; i < n; i++ ) {
            // app.call returns only after the app has run the lambda, so each pass waits for the
            // app, then sleeps 40 ms.
            app.call(() -> true);
            Thread.sleep(40);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get( Object o, String name ) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T)f.get(o);
        } catch( ReflectiveOperationException e ) {
            throw new RuntimeException(e);
        }
    }

    static ClothingBuilder main() { return get(editor, "mainBuilder"); }
    static ClothingBuilder acc() { return get(editor, "accBuilder"); }
    static EditHistory history() { return get(editor, "history"); }
    /**
     * Packs a swatch shape and a fabric type into one cell value.
     */
    static int v( int shape, int fabric ) { return FabricUtils.toCell(shape, fabric); }

    static boolean same( CellArray a, CellArray b ) {
        for( int i = 0; i < 32 * 32 * 32; i++ ) {
            // Index i maps to x = i % 32, y = i / 1024 and z = i / 32 % 32; i = 1057 gives (1, 1,
            // 1). Only 32-cube arrays are covered.
            if( a.getCell(i % 32, i / 1024, i / 32 % 32) != b.getCell(i % 32, i / 1024, i / 32 % 32) ) return false;
        }
        return true;
    }

    static Button button( Spatial s, String text ) {
        if( s instanceof Button && text.equals(((Button)s).getText()) ) return (Button)s;
        // Searches depth-first and returns the first match; a matching child is searched twice,
        // once to test and once to return.
        if( s instanceof Node ) for( Spatial c : ((Node)s).getChildren() ) if( button(c, text) != null ) return button(c, text);
        return null;
    }

    /** Opens the book's Clothing page and starts a new design. */
    static void newDesign() throws Exception {
        // Opening the book on its Clothing page before newClothing puts the editor where a player
        // would start it.
        app.run(() -> { menu.setEnabled(true); menu.selectSubmenu("Clothing"); selector.newClothing(); });
        frames(3);
    }

    /** Hands events to the InputManager as its devices would. */
    static void input( Consumer<InputManager> events ) throws Exception {
        // The InputManager takes events only while this private flag is true; the VarHandle sets
        // it around the events.
        VarHandle permitted = MethodHandles.privateLookupIn(InputManager.class, MethodHandles.lookup())
                .findVarHandle(InputManager.class, "eventsPermitted", boolean.class);
        InputManager im = app.getInputManager();
        app.run(() -> { permitted.set(im, true); events.accept(im); permitted.set(im, false); });
        frames(2);
    }

    static void key( int code, boolean ctrl, int held ) throws Exception {
        for( boolean down : new boolean[] { true, false } ) {
            // The key is sent along with a modifier: left control when ctrl is set, otherwise
            // right shift. Both go down together and come up together.
            input(im -> { im.onKeyEvent(new KeyInputEvent(ctrl ? KEY_LCONTROL : KEY_RSHIFT, ' ', down, false)); im.onKeyEvent(new KeyInputEvent(code, ' ', down, false)); });
            // After the press the key is held for the given number of frames; the release waits
            // none beyond input's own two.
            frames(down ? held : 0);
        }
    }

    /** Points the mouse at the point of the dummy's part and clicks the button unless it is -1. */
    static void point( String part, Vector3f local, int button ) throws Exception {
        // Waits first so the design area has been laid out before the part's point is projected.
        frames(3);
        // The point is local to the named child of the design area; it is turned into world and
        // then GUI coordinates, where the mouse is moved.
        Vector3f s = app.call(() -> app.getStateManager().getState(PerspectiveGuiState.class)
                .getGuiLocation(((Node)get(editor, "designArea")).getChild(part).localToWorld(local, null)));
        input(im -> im.onMouseMotionEvent(new MouseMotionEvent((int)s.x, (int)s.y, 1, 1, 0, 0)));
        if( button >= 0 ) {
            input(im -> im.onMouseButtonEvent(new MouseButtonEvent(button, true, (int)s.x, (int)s.y)));
            input(im -> im.onMouseButtonEvent(new MouseButtonEvent(button, false, (int)s.x, (int)s.y)));
        }
    }

    @Test
    void transforms() {
        ClothingBuilder b = new ClothingBuilder(32, 32, 32);
        // The mirror of (3, 10) is (9, 10), and shape 1 becomes shape 2 there.
        MirrorTransform mirror = new MirrorTransform(b, () -> true);
        mirror.addValue(3, 10, v(1, burlap));
        assertEquals(v(2, burlap), b.getTopValue(9, 10));
        // (13, 6) lands at (18, 19) with shape 0 unchanged.
        mirror.addValue(13, 6, v(0, linen));
        assertEquals(v(0, linen), b.getTopValue(18, 19));
        // Removing at the mirror cell clears the original cell too.
        mirror.removeSwatch(9, 10);
        assertEquals(0, b.getLayer(3, 10));
        // Above the sleeves' rows the sleeve columns have no mirror
        mirror.addValue(14, 4, v(0, linen));
        assertEquals(1, b.getLayer(14, 4));
        // The hat mirror sends (8, 2) to (11, 11) and turns shape 3 into shape 4.
        new HatMirrorTransform(b, () -> true).addValue(8, 2, v(3, burlap));
        assertEquals(v(4, burlap), b.getTopValue(11, 11));
        // The brim's other face gets the swatch under what it has, reflected top to bottom
        HatBrimTransform brim = new HatBrimTransform(b);
        b.addValue(12, 15, v(0, linen));
        // Painting (12, 9) on the brim puts shape 3 under the linen already at (12, 15), at layer
        // 0.
        brim.addValue(12, 9, v(1, burlap));
        assertEquals(v(3, burlap), b.getValue(12, 15, 0));
        // Removing takes only the added swatch, leaving the linen as the one layer.
        brim.removeSwatch(12, 9);
        assertEquals(1, b.getLayer(12, 15));
        assertEquals(v(0, linen), b.getTopValue(12, 15));
    }

    @Test
    void editsOnOneBuilder() {
        // Undone last first, a replace that turns back an earlier one leaves the cells as they were
        ClothingBuilder b = new ClothingBuilder(32, 32, 32);
        b.addValue(1, 1, v(1, burlap));
        // The second edit turns back the first; undoing both in reverse order must leave the
        // burlap cell unchanged.
        CompositeEdit both = new CompositeEdit(new SearchReplaceEdit(b, burlap, linen), new SearchReplaceEdit(b, linen, burlap));
        both.doEdit();
        both.undoEdit();
        assertEquals(v(1, burlap), b.getTopValue(1, 1));
        // A builder of another size replaces and reports all of its cells
        ClothingBuilder wide = new ClothingBuilder(40, 16, 4);
        wide.addValue(35, 15, v(0, linen));
        new SearchReplaceEdit(wide, linen, burlap).doEdit();
        assertEquals(v(0, burlap), wide.getTopValue(35, 15));
        // Clears the change set, so the next drain reports only what setCells changed.
        wide.drainChanges();
        // Only (35, 15, 0) differs from the empty array, so it is the one change reported.
        wide.setCells(new CellArray(40, 16, 4));
        assertEquals(Set.of(new Vec3i(35, 15, 0)), wide.drainChanges());
    }

    @Test
    void job1ListNewEditCopy() throws Exception {
        CellArray a = new CellArray(32);
        a.setCell(1, 1, 0, v(0, linen));
        // Saved straight through designs, so the selector must list a design it did not make.
        designs.save(avatar, new ClothingData(null, "Apron", "Apron", a, null));
        newDesign();
        app.run(() -> editor.back());
        frames(3);
        List<?> list = get(selector, "clothingModel");
        app.run(() -> ((ListBox<?>)get(selector, "clothingList")).getSelectionModel()
                .setSelection(list.stream().map(Object::toString).toList().indexOf("Apron")));
        frames(2);
        // Its preview is drawn in the fabric it was painted with
        com.jme3.scene.Node preview = get(list.stream().filter(c -> c.toString().equals("Apron")).findFirst().get(), "model");
        assertEquals(FabricTypeIndex.getTypes().get(linen).getColor(),
                     ((com.jme3.scene.Geometry)preview.getChild(0)).getMaterial().getParamValue("Color"));
        app.run(() -> selector.editClothing());
        assertTrue(editor.isEnabled());
        assertEquals(v(0, linen), main().getTopValue(1, 1));
        assertEquals("Apron", ((TextField)get(editor, "itemName")).getText());
        // A copy has no entity yet and its name gets " Copy" added.
        app.run(() -> { editor.back(); selector.copyClothing(); });
        ClothingData copy = get(selector, "editing");
        assertNull(copy.entityId);
        assertEquals("Apron Copy", copy.name);
    }

    @Test
    void job2PaintAndRemoveSwatches() throws Exception {
        newDesign();
        FabricTypeSelector types = get(editor, "typeSelector");
        SwatchShapeSelector shapes = get(editor, "shapeSelector");
        Checkbox mirror = get(editor, "isMirrored");
        Selector<DesignArea.Mode> mode = get(editor, "mode");
        app.run(() -> { types.setSelectedType(burlap); shapes.setSelectedShapeIndex(1); mirror.setChecked(true); });
        // Right paints the swatch and its mirror image, left removes both
        point("Body", BODY, 1);
        // The right click paints shape 1 at (3, 10) and its mirror, shape 2, at (9, 10).
        assertEquals(v(1, burlap), main().getTopValue(3, 10));
        assertEquals(v(2, burlap), main().getTopValue(9, 10));
        point("Body", BODY, 0);
        assertTrue(main().isClear());
        // The hat brim paints both of its faces
        app.run(() -> { mirror.setChecked(false); mode.setSelectedItem(DesignArea.Mode.Head); });
        point("Hat-brim", BRIM, 1);
        // The brim's two faces get (23, 11) with shape 1 and (23, 13) with shape 3.
        assertEquals(v(1, burlap), acc().getTopValue(23, 11));
        assertEquals(v(3, burlap), acc().getTopValue(23, 13));
        // 'c' over a swatch picks its fabric and shape
        app.run(() -> { types.setSelectedType(linen); shapes.setSelectedShapeIndex(0); });
        // The selection is set to something else first, so the pick is seen to replace it.
        key(KEY_C, false, 1);
        app.run(() -> mode.setSelectedItem(DesignArea.Mode.Full));
        assertEquals(burlap, (int)app.call(() -> types.getSelectedType()));
        assertEquals(1, shapes.getSelectedShapeIndex());
        // The history holds three edits: the paint, the removal and the brim paint.
        assertEquals(3, history().getEditCount());
    }

    @Test
    void job3View() throws Exception {
        newDesign();
        Node dummy = (Node)((Node)get(editor, "designArea")).getChild("tailors-dummy-female");
        Selector<DesignArea.Mode> mode = get(editor, "mode");
        Checkbox left = get(editor, "showLeft"), hat = get(editor, "showHat"), bg = get(editor, "showHatBackground");
        // Bust mode with the left side and the hat background off; the checks below read which
        // dummy parts are attached.
        app.run(() -> { mode.setSelectedItem(DesignArea.Mode.Bust); left.setChecked(false); bg.setChecked(false); });
        frames(3);
        assertNull(dummy.getChild("LeftArm"));
        assertNotNull(dummy.getChild("Hat"));
        assertNull(dummy.getChild("Pelvis"));
        // Without the hat background, the accessory base is the transparent one.
        assertSame(get(editor, "transparentBase"), get(editor, "accBase"));
        app.run(() -> hat.setChecked(false));
        frames(3);
        assertNull(dummy.getChild("Hat"));
        Node platform = get(editor, "platform");
        Quaternion rot = platform.getLocalRotation().clone();
        // Holding A, W and R for five frames each moves and turns the platform.
        key(KEY_A, false, 5);
        key(KEY_W, false, 5);
        key(KEY_R, false, 5);
        assertNotEquals(rot, platform.getLocalRotation());
        assertTrue(platform.getLocalTranslation().z > 0);
        // The paper's lit material has light to show by
        assertFalse(app.call(() -> platform.getChild("platform.paper").getWorldLightList().size() == 0));
        // Puts the view settings back, since later tests share this editor.
        app.run(() -> { mode.setSelectedItem(DesignArea.Mode.Full); left.setChecked(true); hat.setChecked(true); bg.setChecked(true); });
    }

    @Test
    void job4RenameUndoRedo() throws Exception {
        newDesign();
        TextField name = get(editor, "clothingName"), item = get(editor, "itemName");
        // The frames between the two text changes let the editor record them as separate edits,
        // three with the paint.
        app.run(() -> name.setText("Tunic"));
        frames(2);
        app.run(() -> item.setText("Red Tunic"));
        point("Body", BODY, 1);
        assertEquals(3, history().getEditCount());
        // Undo runs last first: the paint, then the item name, then the clothing name; redo brings
        // them back in the first order.
        app.run(((Button)get(editor, "undo"))::click);
        assertEquals(0, main().getLayer(3, 10));
        key(KEY_Z, true, 1);
        assertEquals("Object", item.getText());
        key(KEY_Z, true, 1);
        assertEquals("New Clothing", name.getText());
        app.run(((Button)get(editor, "redo"))::click);
        assertEquals("Tunic", name.getText());
        key(KEY_Y, true, 1);
        key(KEY_Y, true, 1);
        assertEquals("Red Tunic", item.getText());
        assertEquals(1, main().getLayer(3, 10));
        assertEquals(3, history().getEditCount());
    }

    @Test
    void job5FindReplace() throws Exception {
        newDesign();
        // Two burlap swatches, one on each builder, and one linen swatch that the replace must
        // leave alone.
        app.run(() -> { main().addValue(1, 1, v(1, burlap)); main().addValue(2, 2, v(0, linen)); acc().addValue(3, 3, v(2, burlap)); });
        app.run(() -> editor.searchReplace());
        SearchReplaceDialog d = get(editor, "searchReplace");
        app.run(() -> {
            ((FabricTypeSelector)get(d, "searchSelector")).setSelectedType(burlap);
            ((FabricTypeSelector)get(d, "replaceSelector")).setSelectedType(linen);
            // Replacing burlap with linen keeps each swatch's shape on both builders.
            d.replace();
        });
        assertEquals(v(1, linen), main().getTopValue(1, 1));
        assertEquals(v(2, linen), acc().getTopValue(3, 3));
        // One undo puts back both builders' cells.
        key(KEY_Z, true, 1);
        assertEquals(v(1, burlap), main().getTopValue(1, 1));
        assertEquals(v(2, burlap), acc().getTopValue(3, 3));
        assertEquals(v(0, linen), main().getTopValue(2, 2));
    }

    @Test
    void job6ExportImport() throws Exception {
        newDesign();
        // Two swatches on the same cell make two layers; the exported file must keep both.
        app.run(() -> { main().addValue(4, 20, v(5, linen)); main().addValue(4, 20, v(1, burlap)); acc().addValue(0, 9, v(0, burlap)); });
        CellArray m = main().getCells().clone(), a = acc().getCells().clone();
        // Exported files go to a "clothing" folder under the working directory, named after the
        // clothing and item names, with the accessory cells in a ".acc" file beside them.
        File f = new File("clothing", "New Clothing-Object.clothing");
        File fa = new File("clothing", f.getName() + ".acc");
        key(KEY_E, true, 1);
        assertTrue(f.exists() && fa.exists());
        newDesign();
        key(KEY_O, true, 1);
        ClothingFileSelectorDialog d = app.call(() -> (ClothingFileSelectorDialog)app.getGuiNode().getChildren().stream()
                .filter(s -> s instanceof ClothingFileSelectorDialog).findFirst().get());
        ListBox<String> files = get(d, "files");
        // Picks the exported file by name in the open dialog and loads it.
        app.run(() -> { files.getSelectionModel().setSelection(files.getModel().indexOf(f.getName())); d.select(); });
        assertTrue(same(m, main().getCells()) && same(a, acc().getCells()));
        // Undo takes back the whole import, leaving both builders clear.
        key(KEY_Z, true, 1);
        assertTrue(main().isClear() && acc().isClear());
        // Deletes the exported files and their folder after the test.
        f.delete();
        fa.delete();
        f.getParentFile().delete();
    }

    @Test
    void job7SaveAndBack() throws Exception {
        newDesign();
        app.run(() -> ((TextField)get(editor, "clothingName")).setText("Cloak"));
        point("Body", BODY, 1);
        CellArray painted = main().getCells().clone();
        app.run(() -> editor.back());
        // Back with unsaved changes asks whether to save; the question must offer Discard Changes
        // too.
        OptionPanel question = app.getStateManager().getState(OptionPanelState.class).getCurrent();
        assertNotNull(button(question, "Discard Changes"));
        app.run(() -> button(question, "Save Changes").click());
        frames(3);
        assertFalse(editor.isEnabled());
        EntityId id = ed.findEntity(Filters.fieldEquals(ClothingInfo.class, "name", "Cloak"), ClothingInfo.class);
        assertEquals(avatar, ed.getComponent(id, ClothingInfo.class).getParent());
        assertEquals("Object", ed.getComponent(id, ObjectName.class).getName(ed));
        ShapeName shape = ShapeName.parse(ed.getComponent(id, ShapeInfo.class).getShapeName(ed));
        assertEquals("fab", shape.getType());
        // The accessory builder was never painted, so the shape has no acc add-on.
        assertNull(shape.findAddOnType("acc"));
        assertTrue(get(selector, "clothingModel").toString().contains("Cloak"));
        // Renamed and saved again, the list draws its new name
        ListBox<?> box = get(selector, "clothingList");
        app.run(() -> box.getSelectionModel().setSelection(box.getModel().stream().map(Object::toString).toList().indexOf("Cloak")));
        frames(2);
        // Renames the saved design and saves again; the list must then draw the new name.
        app.run(() -> { selector.editClothing(); ((TextField)get(editor, "clothingName")).setText("Cape"); editor.save(); });
        frames(3);
        List<String> drawn = new java.util.ArrayList<>();
        app.run(() -> box.depthFirstTraversal(s -> { if( s instanceof Button ) drawn.add(((Button)s).getText()); }));
        assertTrue(drawn.contains("Cape"), "" + drawn);
        // A server started again over the same folder has the cells painted
        assertTrue(same(painted, new ClothingDesigns(ed, cells).getCellArray(CellArrayId.fromString(shape.getName()))));
        // Without changes Back asks nothing
        newDesign();
        app.run(() -> editor.back());
        frames(2);
        assertFalse(editor.isEnabled());
        // With no changes, Back closes the editor at once; the panel state's last panel is not
        // attached.
        assertNull(app.getStateManager().getState(OptionPanelState.class).getCurrent().getParent());
    }
}
