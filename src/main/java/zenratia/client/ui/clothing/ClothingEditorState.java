/*
 * Runs the interactive clothing editor for one ClothingData item. The item has two 32-cell grids,
 * a main layer and an accessory layer. Each grid is held by a ClothingBuilder and drawn by a
 * ClothingPainter onto a DesignArea, which sits on a platform that can be rotated and zoomed.
 * Cursor releases on the design area become SwatchEdits, routed through the mirror and hat
 * accumulators into a shared EditHistory. Each frame, update() polls versioned references to
 * repaint changed cells, sync view toggles and refresh the history buttons. editClothing() must be
 * called after initialization to load data and enable the state; save() and back() return control
 * to ClothingSelectorState.
 */
package zenratia.client.ui.clothing;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.MeshUtils;
import zenratia.client.ui.edit.CompositeEdit;
import zenratia.client.ui.edit.Edit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.client.ui.edit.TextFieldEdit;
import zenratia.fabric.ClothingAccumulator;
import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShape;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.ClothingFileFormat;
import zenratia.net.ClothingData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An app state that builds its scene and Lemur panels once in initialize(), attaches them in
 * onEnable() and detaches them in onDisable(), so the same widgets are reused for every item
 * edited.
 */
public class ClothingEditorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingEditorState.class);
    
    /**
     * Parent of the rotating platform and the blurred background; it goes under the perspective
     * GUI root only while the state is enabled.
     */
    private Node rootNode = new Node("clothingRoot");
    
    private Geometry background;    
    
    private DesignArea designArea;
    private Node platform;
    /**
     * Half the GUI size, set in initialize(); updateRotation() uses it as the platform's x and y,
     * so the design area sits at the screen middle before the -200 root shift.
     */
    private Vector2f center = new Vector2f();
    /**
     * Platform z translation, kept between 0 and 1000 by the zoom handler.
     */
    private float zoom = 0;
    
    private Container viewSettings;
    private Selector<DesignArea.Mode> mode;
    private VersionedReference<DesignArea.Mode> modeRef;
    private Checkbox showLeft;
    private VersionedReference<Boolean> leftRef;
    private Checkbox showRight;
    private VersionedReference<Boolean> rightRef;
    private Checkbox showHat;
    private VersionedReference<Boolean> hatRef;
    private Checkbox showHatBackground;
    private VersionedReference<Boolean> hatBackgroundRef;
    
    private Container swatchSettings;
    private SearchReplaceDialog searchReplace;
    private FabricTypeSelector typeSelector;
    private VersionedReference<FabricType> typeRef;
    private SwatchShapeSelector shapeSelector;
    private VersionedReference<SwatchShape> shapeRef;
    
    private Container objectSettings;
    private Checkbox isMirrored;
    private VersionedReference<Boolean> isMirroredRef;
    private TextField clothingName;
    private TextFieldListener clothingNameWatcher;
    private TextField itemName;
    private TextFieldListener itemNameWatcher;
    private Label editCount;
    private Container editButtons;
    
    private CursorHandler cursorHandler = new CursorHandler();
    
    private InputHandler inputHandler = new InputHandler();    
    
    /**
     * Radians about the vertical axis; the pan handler wraps it into the range 0 to two pi.
     */
    private float yaw = FastMath.QUARTER_PI;
    /**
     * Radians of tilt; the crane handler clamps it to plus or minus half pi.
     */
    private float pitch = 0.39f;
    private float yOffsetMin = 0;
    private float yOffsetMax = 100;

    /**
     * Every edit from clicks, text fields, import and search-replace goes through this one
     * history; historyRef lets update() notice changes and refresh the undo, redo and count
     * widgets.
     */
    private EditHistory history = new EditHistory(50);
    private VersionedReference<EditHistory> historyRef = history.createReference();
    private ActionButton undo;
    private ActionButton redo;
    /**
     * 32 per side matches the cellSize used when mapping a hit's texture coordinate to a cell in
     * cursorMoved().
     */
    private ClothingBuilder mainBuilder = new ClothingBuilder(32, 32, 32);
    private VersionedReference<ClothingBuilder> mainBuilderRef = mainBuilder.createReference();
    private ClothingPainter mainPainter = new ClothingPainter();
    /**
     * Base fabric repainted under the main layer; it is initialized with the asset manager in
     * initialize() before the first repaint.
     */
    private FabricType mainClearBase = new FabricType("clear", "clear")          
            .diffuse(new FabricTexture("dummies/female/dummy-base.png"))
            .specular(new FabricTexture(new ColorRGBA(5f/255, 5f/255, 5f/255, 1/255f)));
    
    private ClothingBuilder accBuilder = new ClothingBuilder(32, 32, 32);
    private VersionedReference<ClothingBuilder> accBuilderRef = accBuilder.createReference();
    private ClothingPainter accPainter = new ClothingPainter(true);
    private FabricType accClearBase = new FabricType("clear", "clear")          
            .diffuse(new FabricTexture("dummies/female/dummy2-grid.png"))
            .specular(new FabricTexture(new ColorRGBA(5f/255, 5f/255, 5f/255, 1/255f)));
    private FabricType transparentBase = new FabricType("clear", "clear")          
            .diffuse(new FabricTexture("dummies/female/dummy2-grid-partial.png"))
            .specular(new FabricTexture(new ColorRGBA(5f/255, 5f/255, 5f/255, 1/255f)));
    /**
     * The accessory painter's current base; update() switches it between accClearBase and
     * transparentBase when the Show Hat BG checkbox changes, and it starts as accClearBase to
     * match that checkbox's checked default.
     */
    private FabricType accBase = accClearBase;
    
    /**
     * The supplier reads the Mirror Edit checkbox at edit time, so an edit made after toggling
     * mirror uses the new setting without rebuilding the accumulator.
     */
    private ClothingAccumulator mainAccumulator = new MirrorTransform(mainBuilder, this::isMirrorEnabled);
    
    // We mirror first to keep that code clean.  We'll let the HatBrim code
    // deal with the shape of the X offset parts each way.
    private ClothingAccumulator accAccumulator = new HatMirrorTransform(new HatBrimTransform(accBuilder), 
                                                                        this::isMirrorEnabled); 
    
    /**
     * The item being edited; null until editClothing() runs, and save() writes the edited grids
     * and names back into it.
     */
    private ClothingData clothing;
    private HelpPopup help;

    /**
     * Starts disabled; only editClothing() turns the editor on.
     */
    public ClothingEditorState() {
        this(false);
    }

    public ClothingEditorState(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     *  This state really doesn't do anything useful until it has a pointer to a ClothingData  
     *  to edit.
     */
    public void editClothing( ClothingData clothing ) {
        // Passing the same clothing again skips the reload, so its in-progress grids and undo
        // history survive, and the state is simply re-enabled below.
        if( !Objects.equals(this.clothing, clothing) ) {
        
            this.clothing = clothing;
            // On a missing main array the error dialog is shown and the method returns before
            // setEnabled(true), so the editor stays hidden.
            if( clothing.array == null ) {
                log.error("Clothing array is null:" + clothing);
                getState(GuiState.class).showError("Invalid Clothing", "Clothing data is missing.", null);
                return;
            }
            
            // Reset all of the things
            history.clear();
            history.invalidate();
            mainBuilder.clear();
            accBuilder.clear();
            resetHistoryButtons();
            
            mainBuilder.setCells(clothing.array);
            mainBuilder.drainChangedCells(); // no real need to regenerate it twice
            // An item without an accessory layer gets a fresh empty 32-sized grid, so the
            // accessory painter and accumulator always have cells to work on.
            accBuilder.setCells(clothing.array2 == null ? new CellArray(32) : clothing.array2);
            accBuilder.drainChangedCells(); // no real need to regenerate it twice
            
            // clothingName and itemName are created in initialize(), so this method needs the
            // state to be attached and initialized first. Each update(false) stores the loaded
            // text as lastValue, so the next frame's update(true) does not record the load as a
            // user edit.
            clothingName.setText(clothing.name);
            clothingNameWatcher.update(false); // suppress edit generation
            itemName.setText(clothing.objectName);
            itemNameWatcher.update(false); // suppress edit generation        
        }
        
        // The edit state only gets enabled as a result of editClothing() so if
        // we're here then we need to be enabled no matter what
        setEnabled(true);
        // Hidden here and shown again by onDisable(), so exactly one of the selector and the
        // editor is visible.
        getState(ClothingSelectorState.class).hide();
    }
    
    /**
     * Scans every cell and stops at the first nonzero value; an all-zero grid counts as empty.
     * save() uses this to store no accessory array when nothing was placed.
     */
    protected boolean isEmpty( CellArray cells ) {
        int xs = cells.getSizeX();
        int ys = cells.getSizeY();
        int zs = cells.getSizeZ();
        for( int j = 0; j < ys; j++ ) {
            for( int i = 0; i < xs; i++ ) {
                for( int k = 0; k < zs; k++ ) {
                    if( cells.getCell(i, j, k) != 0 ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Called from the accumulators on each edit, after initialize() has created the checkbox.
     */
    protected boolean isMirrorEnabled() {
        return isMirrored.isChecked();
    }
    
    /**
     * Reached from the Save Clothing button and from the confirmation dialog in back(), both by
     * method name through CallMethodAction, so renaming it breaks both.
     */
    protected void save() {
        clothing.name = clothingName.getText();
        clothing.objectName = itemName.getText();
                
        // Clone the cells to help avoid accidental problems with other edits.
        clothing.array = mainBuilder.getCells().clone();
        // An empty accessory layer is saved as null, which editClothing() turns back into an empty
        // grid when the item is reloaded.
        clothing.array2 = isEmpty(accBuilder.getCells()) ? null : accBuilder.getCells().clone();
        
        getState(ClothingSelectorState.class).saveEdit(clothing, true);
        
        // Should reset the history? It would make sense.
        history.clear();
        resetHistoryButtons();
    }
    
    /**
     * CallMethodAction looks up save and doBack by name, so those methods must keep their names
     * and stay invocable with no arguments.
     */
    protected void back() {
        // Pop up a confirmation box so the user can always save their work
        if( history.getEditCount() > 0 ) {        
            getState(OptionPanelState.class).show("Abandon Changes?", "Really lose changes?  Or Save?",
                                                   new Action[] { new CallMethodAction("Save Changes", this, "save"),
                                                                  new CallMethodAction("Discard Changes", this, "doBack"),
                                                                  new EmptyAction("Cancel") });
        } else {
            // No need for the pop-up
            doBack();
        }
    }
    
    /**
     * Hands the selector a cancel and drops the history, so the next editClothing() of the same
     * item starts with no undo entries.
     */
    protected void doBack() {
        getState(ClothingSelectorState.class).cancelEdit();

        history.clear();
        resetHistoryButtons();
    }

    /**
     * Runs after every history change seen by update() and directly after each clear, keeping the
     * buttons and the edit count in step with the history.
     */
    protected void resetHistoryButtons() {
        undo.setEnabled(history.canUndo());
        redo.setEnabled(history.canRedo());
        editCount.setText("Total Edits:" + history.getEditCount());
    }
    
    /**
     * Shared by the Undo button and the undo key binding; it returns whatever history.undo()
     * reports.
     */
    public boolean undo() {
        log.info("undo()");
        if( history.undo() ) {
            return true;
        }
        return false;
    }
    
    /**
     * Shared by the Redo button and the redo key binding, in the same way as undo().
     */
    public boolean redo() {
        log.info("redo()");
        if( history.redo() ) {
            return true;
        }
        return false;
    }
    
    /**
     * The dialog is built once in initialize() with both builders and the shared history, and is
     * shown modally over a half-transparent black backdrop.
     */
    public void searchReplace() {
        log.info("searchReplace()");
        GuiGlobals.getInstance().getPopupState().centerInGui(searchReplace);
        GuiGlobals.getInstance().getPopupState()
                .showModalPopup(searchReplace, new ColorRGBA(0, 0, 0, 0.5f));
    }
    
    /**
     * Only the text field watchers call this; cell edits go straight to history.accept().
     */
    protected void addEdit( Edit edit, boolean invalidateCells ) {
        // invalidateCells is currently ignored
        history.addEdit(edit);
    }

    /**
     * Rebuilt from the scalar yaw, pitch, zoom and center each call, so repeated input never
     * accumulates rounding drift. rot is pitch times yaw, so the yaw spin is applied in the
     * platform's own frame first and the pitch tilts the result toward the viewer.
     */
    protected void updateRotation() {
        Quaternion rot = new Quaternion();
        rot.fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        platform.setLocalRotation(rot);
        platform.setLocalTranslation(center.x, center.y, zoom);
    }

    /**
     * Order matters here: fabric bases need the asset manager before the first repaint, and the
     * painters must exist before the DesignArea that takes them is built.
     */
    @Override
    protected void initialize(Application app) {
    
        mainClearBase.initialize(app.getAssetManager());
        mainPainter.repaint(mainBuilder.getCells(), mainClearBase);
        
        accClearBase.initialize(app.getAssetManager());
        transparentBase.initialize(app.getAssetManager());
        accPainter.repaint(accBuilder.getCells(), accBase);
        
        // The true flag makes getState fail at once if PerspectiveGuiState is not attached,
        // instead of returning null.
        center.set(getState(PerspectiveGuiState.class, true).getGuiSize()).multLocal(0.5f);
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        ClothingFunctions.initializeDefaultMappings(inputMapper);
        // The analog functions drive yaw, pitch and zoom each frame while held; the state
        // functions are handled once on release in InputHandler.valueChanged().
        inputMapper.addAnalogListener(inputHandler, new FunctionId[] {
                ClothingFunctions.F_PAN, ClothingFunctions.F_CRANE, ClothingFunctions.F_ZOOM
            });
        inputMapper.addStateListener(inputHandler, new FunctionId[] {
                ClothingFunctions.F_UNDO, ClothingFunctions.F_REDO,  
                ClothingFunctions.F_CHOOSE, 
                ClothingFunctions.F_EXPORT, ClothingFunctions.F_IMPORT 
            });
        
        designArea = new DesignArea(app.getAssetManager(), mainPainter, accPainter);
        designArea.center();
        
        log.info("designArea.bound():" + designArea.getWorldBound());
        log.info("designArea.center():" + designArea.getLocalTranslation());
        
        platform = new Node("clothingPlatform");
        rootNode.attachChild(platform);
        platform.attachChild(designArea);
        platform.setLocalScale(1.0f);
        
        // Only cursor hits on the design area reach CursorHandler, so clicks on panels or the
        // background never create swatch edits.
        CursorEventControl.addListenersToSpatial(designArea, cursorHandler);
        
        updateRotation();
        
        // view
        viewSettings = new Container(new ElementId("window")); 
        viewSettings.addChild(new Label("View Settings:", viewSettings.getElementId().child("window.title")));
        mode = viewSettings.addChild(new Selector<>(new VersionedList<>(Arrays.asList(DesignArea.Mode.values()))));
        
        showHat = viewSettings.addChild(new Checkbox("Show Hat"));
        showHat.setChecked(designArea.getShowHat());
        
        showHatBackground = viewSettings.addChild(new Checkbox("Show Hat BG"));
        showHatBackground.setChecked(true);
        
        showLeft = viewSettings.addChild(new Checkbox("Show left"));
        showLeft.setChecked(designArea.getShowLeft());
        
        showRight = viewSettings.addChild(new Checkbox("Show right"));
        showRight.setChecked(designArea.getShowRight());
        // Initial values are set before the references are created below, so the first update()
        // sees no change and does not push the defaults back into the design area.
        mode.setSelectedItem(designArea.getMode());        
        
        modeRef = mode.createSelectedItemReference();
        leftRef = showLeft.getModel().createReference();
        rightRef = showRight.getModel().createReference();
        hatRef = showHat.getModel().createReference();
        hatBackgroundRef = showHatBackground.getModel().createReference();
        
        // swatches
        swatchSettings = new Container(new ElementId("window")); 
        swatchSettings.addChild(new Label("Swatch Palette:", viewSettings.getElementId().child("window.title")));
        typeSelector = swatchSettings.addChild(new FabricTypeSelector());
        typeRef = typeSelector.createSelectedTypeRef();
        // The shape selector gets its own reference to the type selection instead of sharing
        // typeRef.
        shapeSelector = swatchSettings.addChild(new SwatchShapeSelector(typeSelector.createSelectedTypeRef()));
        shapeRef = shapeSelector.createSelectedTypeRef();
        swatchSettings.addChild(new ActionButton(new CallMethodAction("Find/replace", this, "searchReplace")));                
        
        // object
        objectSettings = new Container(new ElementId("window")); 
        objectSettings.addChild(new Label("Object Settings:", viewSettings.getElementId().child("window.title")));
        // A two-column grid: each label starts a row and the field added at column 1 sits beside
        // it, with FillMode.Last letting the field column stretch.
        Container properties = objectSettings.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        properties.addChild(new Label("Clothing:"));
        clothingName = properties.addChild(new TextField("Unnamed"), 1);
        // The watcher's reference starts at the field's current version, so the "Unnamed" default
        // is not treated as an edit.
        this.clothingNameWatcher = new TextFieldListener("Clothing", clothingName);
        
        properties.addChild(new Label("Item Name:"));
        itemName = properties.addChild(new TextField("Item"), 1);
        this.itemNameWatcher = new TextFieldListener("Item Name", itemName);
        
        isMirrored = objectSettings.addChild(new Checkbox("Mirror Edit"));
        isMirroredRef = isMirrored.getModel().createReference();
        
        objectSettings.addChild(new Label("Edit History:"));
        editCount = objectSettings.addChild(new Label("Total Edits:0"));
        undo = objectSettings.addChild(new ActionButton(new CallMethodAction(this, "undo")));
        redo = objectSettings.addChild(new ActionButton(new CallMethodAction(this, "redo")));
        
        // item buttons
        editButtons = new Container(new ElementId("popup"));
        editButtons.addChild(new ActionButton(new CallMethodAction("Save Clothing", this, "save")));
        editButtons.addChild(new ActionButton(new CallMethodAction("Back to Selection", this, "back")));
        
        // search-replace popup        
        searchReplace = new SearchReplaceDialog(mainBuilder, accBuilder, history);
        
        // background
        Texture blur = app.getAssetManager().loadTexture("Interface/radial-blur128.png");
        // The quad is centered on the GUI middle and pushed to z -500, behind the platform. For a
        // 1920 by 1080 GUI the offset is (960, 540), the translation is (-540, -460), and the quad
        // spans x -540 to 2460 and y -460 to 1540.
        int backgroundWidth = 3000;
        int backgroundHeight = 2000;
        Quad big = new Quad(backgroundWidth, backgroundHeight);
        Geometry geom = new Geometry("background", big);
        Material mat = GuiGlobals.getInstance().createMaterial(blur, false).getMaterial();
        mat.setColor("Color", new ColorRGBA(0, 0, 0, 1.5f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        this.background = geom;
                
        rootNode.attachChild(background);
        Vector2f offset = getState(PerspectiveGuiState.class).getGuiSize().mult(0.5f);
        background.setLocalTranslation(offset.x - backgroundWidth / 2, offset.y - backgroundHeight / 2, -500);
        
        // The popup is placed 50 units from the left at 90 percent of the GUI height and z 100;
        // the lambda ignores its argument.
        help = new HelpPopup(null, v -> {
                Vector2f size = getState(GuiState.class).getGuiSize();
                return new Vector3f(50, size.y * 0.9f, 100); 
            }, "Clothing Editing");
        help.setText("The 'w','a','s', and 'd' keys rotate the design area.",
                     "The right mouse button places a swatch where",
                     "the flashing marker indicates.",
                     "The left mouse button removes the swatch under",
                     "that location.",
                     "",
                     "The swatch type can be changed in the 'Fabric",
                     "Palette' in the upper right or by pressing 'c'",
                     "over a switch in the design area.",
                     "",
                     "Edit clothing design properties in the 'Item",
                     "Settings' panel.  'Clothing' is the name for",
                     "this design.  'Item Name' is the name of",
                     "the clothing as it appears in the world.",
                     "",
                     "Ctrl-Z will undo the last edit and Ctrl-Y will",
                     "redo the last edit or the 'Undo' and 'Redo'",
                     "buttons do the same thing."
                     );
    }

    /**
     * Removes the same function ids that initialize() registered, so no handler outlives the
     * state.
     */
    @Override
    protected void cleanup(Application app) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeAnalogListener(inputHandler, new FunctionId[] {
                ClothingFunctions.F_PAN, ClothingFunctions.F_CRANE, ClothingFunctions.F_ZOOM
            });                                 
        inputMapper.removeStateListener(inputHandler, new FunctionId[] {
                ClothingFunctions.F_UNDO, ClothingFunctions.F_REDO,
                ClothingFunctions.F_CHOOSE, 
                ClothingFunctions.F_EXPORT, ClothingFunctions.F_IMPORT 
            });
    }
    
    /**
     * Activating the Clothing group turns the editor key bindings on only while the editor is
     * visible; onDisable() deactivates it.
     */
    @Override
    protected void onEnable() {
    
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup("Clothing");

        // Enable the editor by hooking up a bunch of menus
        Vector2f size = getState(PerspectiveGuiState.class, true).getGuiSize();
        // Panels are stacked down from 95 percent of the GUI height with their right edges at 95
        // percent of the width. For a 1920 wide GUI and a 300 wide panel, x is 1824 - 300 = 1524.
        // The y step is each panel's height plus a 20 unit gap, and x keeps the smallest left edge
        // for placing viewSettings.
        float minWidth = 300;
        
        // For now we arrange our various windows vertically in the right corner
        // of the screen.
        Vector3f pref = swatchSettings.getPreferredSize();
        pref.x = Math.max(pref.x, minWidth);
        swatchSettings.setPreferredSize(pref);
        float x = size.x; // keeps track of the lowest X
        float y = size.y * 0.95f;
        swatchSettings.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        x = Math.min(x, size.x * 0.95f - pref.x);
        y -= pref.y + 20;
        getState(GuiState.class, true).getGuiRoot().attachChild(swatchSettings);
        
        pref = objectSettings.getPreferredSize();
        pref.x = Math.max(pref.x, minWidth);
        objectSettings.setPreferredSize(pref);
        x = Math.min(x, size.x * 0.95f - pref.x);
        objectSettings.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(objectSettings);
        y -= pref.y + 20;
        
        // Uses objectSettings' width, still held in pref, so the buttons line up with the panel
        // above them.
        editButtons.setLocalTranslation(size.x * 0.95f  - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(editButtons);
        
        resetHistoryButtons();
        
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);
        rootNode.setLocalTranslation(-200, 0, 0);
        
        // view settings go to the left of the other windows
        y = size.y * 0.95f;
        pref = viewSettings.getPreferredSize();
        // Placed 10 units left of the leftmost right-hand panel, back at the top row.
        viewSettings.setLocalTranslation(x - pref.x - 10, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(viewSettings);
        
        // The help popup is attached only when a game session state exists, and detached on
        // disable.
        if( getState(GameSessionState.class) != null ) {
            help.attach();
        }
    }

    // Check to see if any of our things have changed.
    public void update( float tpf ) {
        
        if( modeRef.update() ) {
            designArea.setMode(mode.getSelectedItem());
        }
        if( leftRef.update() ) {
            designArea.setShowLeft(leftRef.get());
        }
        if( rightRef.update() ) {
            designArea.setShowRight(rightRef.get());
        }
        if( hatRef.update() ) {
            designArea.setShowHat(hatRef.get());
        }
        
        // Text changes are captured as edits here, ahead of the history check below.
        clothingNameWatcher.update(true);
        itemNameWatcher.update(true);
        
        if( historyRef.update() ) {
            resetHistoryButtons();
        }
        
        // Only the cells drained from the builder are repainted, and draining resets the set so
        // the same cells are not repainted next frame.
        if( mainBuilderRef.update() ) {
            mainPainter.repaint(mainBuilder.getCells(), mainClearBase, mainBuilder.drainChangedCells());
        }        
        
        if( hatBackgroundRef.update() ) {
            if( hatBackgroundRef.get() ) {
                accBase = accClearBase;
            } else {
                accBase = transparentBase;
            }
            log.info("change of base to:" + accBase);
            // Swapping the base changes no cells, so nothing is drained; null is passed as the
            // change set and the builder's pending changes are left for the check below.
            accPainter.repaint(accBuilder.getCells(), accBase, null);
        }
        
        if( accBuilderRef.update() ) {
            accPainter.repaint(accBuilder.getCells(), accBase, accBuilder.drainChangedCells());
        }
    }

    /**
     * Undoes onEnable(): it drops the help popup and key group, detaches the scene and every
     * panel, and hands the screen back to the selector.
     */
    @Override
    protected void onDisable() {
        help.detach();
          
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup("Clothing");
        
        rootNode.removeFromParent();
        viewSettings.removeFromParent();
        swatchSettings.removeFromParent();
        objectSettings.removeFromParent();
        editButtons.removeFromParent();
        
        // re-enable the selector
        getState(ClothingSelectorState.class).show();
    }
        
    /**
     * Works from the cell and layer last recorded by cursorMoved(), so it picks whatever is under
     * the cursor when the key is released.
     */
    protected void chooseType() {
        Vec3i cell = cursorHandler.cell;
        log.info("Choose type:" + cell);
        if( cell == null ) {
            return;
        }
        
        // Get the topmost cell value
        ClothingAccumulator target = cursorHandler.getClothingAccumulator();
        int value = target.getTopValue(cell.x, cell.y);
        log.info("  chosen:" + value);
        // A top value of 0 means no swatch, so the palette selection stays as it was.
        if( value == 0 ) {
            return;
        }
            
        // The packed cell value is split into its fabric and shape parts, the inverse of the
        // FabricUtils.toCell() call used when placing a swatch.
        int fabric = FabricUtils.toFabric(value);
        int shape = FabricUtils.toShape(value);
        log.info("fabric:" + fabric + "  shape:" + shape);
        typeSelector.setSelectedType(fabric);
        shapeSelector.setSelectedShapeIndex(shape);
    }
    
    /**
     * Writes under a relative clothing directory. For clothing "Shirt" and item "Tunic" it writes
     * Shirt-Tunic.clothing, plus Shirt-Tunic.clothing.acc only when the accessory layer is not
     * clear. Any failure is logged and shown in an error dialog.
     */
    protected void exportCurrent() {
        String name = clothingName.getText() + "-" + itemName.getText() + ".clothing";
        log.info("Export current:" + name);
        try {
            File target = new File("clothing", name);
            if( !target.getParentFile().exists() ) {
                target.getParentFile().mkdirs();
            }
            
            ClothingFileFormat format = new ClothingFileFormat(FabricTypeIndex.getTypes(),
                                                               SwatchShapeIndex.getShapes());
            format.writeCells(target, mainBuilder.getCells());
            if( !accBuilder.isClear() ) {
                target = new File("clothing", name + ".acc");
                log.info("Export accessory layer:" + target);
                format.writeCells(target, accBuilder.getCells());
            }
        } catch( Exception e ) {
            log.error("Error writing:" + name, e);
            getState(GuiState.class).showError("Export Failed", "Error writing " + name + ": " + e.getMessage(), null);
        }
    }

    /**
     * The chooser lists the same relative clothing directory that exportCurrent() writes to, and
     * passes the picked file to importFile().
     */
    protected void selectImport() {
        ClothingFileSelectorDialog dialog = new ClothingFileSelectorDialog(new File("clothing"), f -> importFile(f));

        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState()
                .showModalPopup(dialog, new ColorRGBA(0, 0, 0, 0.5f));
    }
    
    /**
     * Reads the main grid and, if a sibling file with .acc appended exists, the accessory grid
     * too. Both go into one CompositeEdit, so a single undo reverts the whole import. Failures are
     * only logged, with no dialog.
     */
    protected void importFile( File f ) {
        log.info("importFile(" + f + ")");
        try {
            ClothingFileFormat format = new ClothingFileFormat(FabricTypeIndex.getTypes(),
                                                               SwatchShapeIndex.getShapes());
            CellArray cells = format.readCells(f);
            
            Edit edit = new AddCellsEdit(mainBuilder, f.getName(), cells);
            
            // Check for accessories
            File accessories = new File(f.getParentFile(), f.getName() + ".acc");
            if( accessories.exists() ) {
                log.info("Importing accessory layer:" + accessories);
                
                CellArray cells2 = format.readCells(accessories);
                           
                edit = new CompositeEdit(edit, new AddCellsEdit(accBuilder, accessories.getName(), cells2));
            }
            
            history.accept(edit);
        } catch( Exception e ) {
            log.error("Error reading:" + f, e);
        }
    }    
    
    /**
     * Tracks the hovered cell and layer on every cursor move, so button releases and chooseType()
     * act on the last hovered position.
     */
    private class CursorHandler extends DefaultCursorListener {
        private CollisionResult lastResult;
        private int layer;
        private Vec3i cell;
        
        public CursorHandler() {
        }
        
        /**
         * Layer 0 edits the main grid; layers 1 and 2 both edit the accessory grid through the hat
         * transforms.
         */
        public ClothingAccumulator getClothingAccumulator() {
            return layer == 0 ? mainAccumulator : accAccumulator;
        }

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Edits happen on release only; the press is ignored, so each click yields at most one
            // edit.
            if( event.isPressed() ) {
                return;
            }
                    
            // A null cell means the cursor is off the mesh or on a blocked cell, so the click does
            // nothing.
            if( cell == null ) {
                log.info("end cap");
                return;
            }
            
            ClothingAccumulator targetBuilder = getClothingAccumulator();
        
            log.info("cursorButtonEvent(" + event + ")");
            if( event.getButtonIndex() == 1 ) {
                // right button
                int shapeId = shapeSelector.getSelectedShapeIndex();
                int typeId = typeSelector.getSelectedType();
                log.info("shapeId:" + shapeId + " typeId:" + typeId);
                
                int value = FabricUtils.toCell(shapeId, typeId);
                // Placing the same value that is already on top would add an empty edit to the
                // history, so it is skipped.
                if( targetBuilder.getTopValue(cell.x, cell.y) == value ) {
                    log.info("No change");
                    return;
                }
                
                Edit edit = new SwatchEdit(targetBuilder, cell, value);
                history.accept(edit);
                
            } else if( event.getButtonIndex() == 0 ) {
                // left button
                if( targetBuilder.getTopValue(cell.x, cell.y) == 0 ) {
                    log.info("No change");
                    return;
                }
                
                // remove edit
                Edit edit = new SwatchEdit(targetBuilder, cell);
                history.accept(edit);
            }
        }

        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }

        @Override
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // Without a hit the cell is cleared, so neither clicks nor chooseType() act until the
            // cursor returns to the mesh.
            lastResult = event.getCollision();
            if( lastResult == null ) {
                cell = null;
                return;
            }
            
            layer = 0;
            // The layer comes from the hit geometry's material name; any name other than Layer1 or
            // Layer2 is treated as the main layer.
            String matName = lastResult.getGeometry().getMaterial().getName();
            if( "Layer1".equals(matName) ) {
                layer = 1;
            } else if( "Layer2".equals(matName) ) {
                layer = 2;
            }
            
            int ti = lastResult.getTriangleIndex();
            Mesh mesh = lastResult.getGeometry().getMesh();
            // The contact point is turned into the geometry's local space so the barycentric and
            // texture coordinate lookups work in mesh coordinates.
            Vector3f cp = lastResult.getGeometry().worldToLocal(lastResult.getContactPoint(), null);        
            Vector2f bary = MeshUtils.getBarycentricCoord(mesh, ti, cp);
            Vector2f uv = MeshUtils.getTextureCoordinate(mesh, ti, bary);
        
            // The cell is taken straight from the texture coordinate of the hit;
            // the texture is 32 cells across.
            int x, y;
            int cellSize = 32;
            
            // floor(32 * uv) gives the cell. For example uv (0.53, 0.1) gives x 16 and y 3, which
            // falls in the blocked range below on layer 0, while uv (0.999, 0.999) gives cell 31,
            // 31, which is blocked on the accessory layers.
            x = (int)Math.floor(cellSize * uv.x);
            y = (int)Math.floor(cellSize * uv.y);

            if( layer == 0 && x >= 14 && x <= 17 && y >= 3 && y <= 5 ) {
                // Simply don't allow targetting of the 'neck' opening
                cell = null;
            } else if( layer > 0 && x == 31 && y == 31 ) {
                // Likewise don't allow editing of the top right cell in the
                // accessory layer.
                cell = null;
            } else {
                cell = new Vec3i(x,y,0);
            }
        }
    }
    
    /**
     * Handles the key functions registered in initialize(): held analog functions move the view,
     * and state functions act once.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {

        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {

            // Actions fire when the function leaves the Positive state, that is on key release, so
            // holding a key triggers an action only once.
            boolean pressed = value == InputState.Positive;
            if( !pressed ) {
                if( func == ClothingFunctions.F_CHOOSE ) {
                    chooseType();
                } else if( func == ClothingFunctions.F_EXPORT ) {                
                    exportCurrent();
                } else if( func == ClothingFunctions.F_IMPORT ) {                
                    selectImport();
                } else if( func == ClothingFunctions.F_UNDO ) {
                    undo();
                } else if( func == ClothingFunctions.F_REDO ) {
                    redo();
                }
            }
        }

        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {

            if( func == ClothingFunctions.F_PAN ) {
                // yaw is wrapped instead of clamped so panning can spin freely; for example yaw
                // 0.1 minus 1 times 0.2 gives -0.1, which becomes about 6.18.
                yaw += -value * tpf;
                if( yaw < 0 ) {
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation();
            } else if( func == ClothingFunctions.F_CRANE ) {
                // pitch is clamped so the design area can tilt at most a quarter turn either way.
                pitch += value * tpf;
                if( pitch < -FastMath.HALF_PI ) {
                    pitch = -FastMath.HALF_PI;
                } else if( pitch > FastMath.HALF_PI ) {
                    pitch = FastMath.HALF_PI;
                }
                updateRotation();
            } else if( func == ClothingFunctions.F_ZOOM ) {
                // Zoom moves 100 units per second at full input. It is kept between 0 and 1000,
                // which updateRotation() uses as the platform z.
                zoom += value * tpf * 100;
                if( zoom < 0 ) {
                    zoom = 0;
                } else if( zoom > 1000 ) {
                    zoom = 1000;
                }
                updateRotation();
            } else {
                log.info("unhandled id:" + func);
            }
        }
    }

    /**
     * Turns user typing in one text field into undoable TextFieldEdits. lastValue keeps the
     * previous text so each edit can restore it.
     */
    private class TextFieldListener {
        private String name;
        private TextField textField;
        private String lastValue;
        private VersionedReference<DocumentModel> textRef;
        
        public TextFieldListener( String name, TextField textField ) {
            this.name = name;
            this.textField = textField;
            textRef = textField.getDocumentModel().createReference();
        }
        
        /**
         * captureEdit is false when the text is set by code, as in editClothing(), so the change
         * updates lastValue without creating an edit.
         */
        public void update( boolean captureEdit ) {
            if( textRef.update() ) {
                checkEdit(captureEdit);
            }    
        }
        
        /**
         * Consumes the pending document version and resyncs lastValue, so text set by an edit's do
         * or undo is not seen as a new user edit on the next update().
         */
        protected void ignoreLastChange() {
            textRef.update();
            refreshLastValue();
        }
        
        protected void refreshLastValue() {
            lastValue = textField.getText();
        }
        
        protected void checkEdit( boolean captureEdit ) {
            String value = textField.getText();
            if( !Objects.equals(value, lastValue) ) {
                if( captureEdit ) {
                    // The anonymous subclass resyncs the watcher after each redo or undo; without
                    // that, applying the edit would change the text and record a fresh edit.
                    addEdit( new TextFieldEdit(name, textField, value, lastValue) {
                            @Override
                            public void doEdit() {
                                super.doEdit();
                                ignoreLastChange();
                            }
                            @Override
                            public void undoEdit() {
                                super.undoEdit();
                                textRef.update();
                                ignoreLastChange();
                            }
                        }, false);
                }
                // lastValue is updated even when no edit is captured, so the next captured edit
                // undoes back to the loaded text.
                lastValue = value;  
            }
        }
    }
}
