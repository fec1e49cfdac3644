/*
 * Builds a window of buttons for picking a block type, one button per type whose name has a block
 * material in the game session, each with a small rendered block of that type as its icon. The
 * window is made in initialize, but the buttons are only made on the first enable, because they
 * need the session's materials. open() enables the state; onEnable then sets the prompt and
 * attaches the window to the perspective GUI root, and onDisable detaches it. A click calls
 * select, which re-enables the previous choice's button, disables the chosen one and fires the
 * session's type-selection trigger.
 */
package zenratia.client.view.input;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;

import java.util.Map;
import java.util.TreeMap;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.SpatialComponent;
import zenratia.client.ui.UserPromptState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Chooses a block type: a button with a block of each type that has a
 *  block material.  Choosing one returns to the game.
 */
public class BlockTypeSelectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);

    /**
     * Grid width; createButtons derives each button's row and column from it.
     */
    private static final int COLUMNS = 4;

    private Container window;
    private Container grid;
    private Map<Integer, Button> buttons = new TreeMap<>();
    /**
     * Type whose button is currently disabled; it starts at 0, which never gets a button because
     * createButtons begins at type 1.
     */
    private int selected;

    public BlockTypeSelectionState() {
        // Starting disabled keeps the window hidden and onEnable unrun until open() is called.
        setEnabled(false);
    }

    public void open() {
        setEnabled(true);
    }

    protected void select( int type ) {
        log.info("select(" + type + ")");
        // On the first call selected is still 0 and has no button, so this guard skips the
        // re-enable.
        if( buttons.containsKey(selected) ) {
            buttons.get(selected).setEnabled(true);
        }
        selected = type;
        // Precondition: type must have a button, as the click commands built in createButtons
        // guarantee.
        buttons.get(type).setEnabled(false);
        getState(GameSessionState.class, true).trigger(GameSessionState.T_SELECT_TYPE);
    }

    protected Node createBlock( int type ) {
        // A one-cell array holding only this type, meshed with constant direct-sun light, so every
        // icon is lit the same whatever the world light is.
        CellArray cells = new CellArray(1);
        cells.setCell(0, 0, 0, type);
        Node block = new Node("block:" + type);
        getState(ContainerViewState.class, true).getGeomFactory().generateBlocks(block, cells, new ConstantCellData(LightUtils.DIRECT_SUN), false);
        // The rotation tips the block about 34 degrees around x (0.75 of a quarter pi) and 45
        // around y, so that three faces show.
        block.setLocalScale(32);
        block.setLocalRotation(new Quaternion().fromAngles(FastMath.QUARTER_PI * 0.75f, FastMath.QUARTER_PI, 0));
        return block;
    }

    /**
     *  Adds a button for each block type with a block material.
     */
    protected void createButtons() {
        GameSessionState session = getState(GameSessionState.class, true);
        String[] types = ZenratiaGeometryFactory.getBlockTypes();
        // Index 0 is skipped, and so are null names and names with no block material in the
        // session.
        for( int type = 1; type < types.length; type++ ) {
            if( types[type] == null || !session.getBlockMaterials().containsKey(types[type]) ) {
                continue;
            }
            // Buttons fill the grid row by row: the nth button added goes to row n / 4, column n %
            // 4, so the sixth (n = 5) lands at row 1, column 1.
            Button button = grid.addChild(new Button(types[type]), buttons.size() / COLUMNS, buttons.size() % COLUMNS);
            SpatialComponent icon = new SpatialComponent(createBlock(type));
            icon.setMargin(5, 5, 0);
            icon.setHAlignment(HAlignment.Left);
            button.setIcon(icon);
            // The lambda can only capture an effectively final local, so the loop variable is
            // copied for each button.
            final int chosen = type;
            button.addClickCommands(source -> select(chosen));
            buttons.put(type, button);
        }
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        // Put in the transparent bucket because the window is drawn in the 3D perspective GUI
        // root, not the flat GUI node.
        window.setQueueBucket(RenderQueue.Bucket.Transparent);
        window.addChild(new Label("Block Types", new ElementId("window.title")));
        // Y is the major axis, so the first index of addChild(child, row, column) in createButtons
        // picks the row.
        grid = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Even)));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Made on first use, when the item views' materials are ready
        if( buttons.isEmpty() ) {
            createButtons();
        }
        getState(UserPromptState.class, true).setPrompt("Choose a block type.");
        // The 3D GUI's z = 0 plane matches the flat GUI's pixels
        getState(GuiState.class, true).center(window);
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        // This only detaches the window; the buttons and the selected type are kept for the next
        // open.
        window.removeFromParent();
    }
}
