/*
 * Runs a character-creation page that edits a character's name, hair and skin colors and worn
 * clothing, and keeps a rotatable 3D preview in step with those edits. onSetCharacter loads the
 * clothing lists and stored values, and onAttach fills in any missing colors, builds the first
 * preview and hooks up the viewport and input. After that, updateLogicalState runs every frame,
 * polls the color chooser and the clothing versions, and calls updateAppearance. updateAppearance
 * repaints the worn clothing into one shared accumulator and gives ModelUpdater a shape name whose
 * "fab" add-on carries the clothing version. ModelUpdater then builds the model on a worker thread
 * and swaps it in on the update thread.
 */
package zenratia.client.net.character;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.AbstractGuiControlListener;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiControlListener;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.namegen.Cluster;
import com.simsilica.thread.Job;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import zenratia.character.BodyConfig;
import zenratia.character.ClothingTemplate;
import zenratia.character.ClothingTemplateIndex;
import zenratia.character.RaceType;
import zenratia.client.character.CharacterDecorator;
import zenratia.client.character.CharacterDecorators;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.fabric.DefaultClothingAccumulator;
import zenratia.fabric.FabricUtils;
import zenratia.shape.ShapeName;
import zenratia.world.name.NameGeneratorCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hairColor and skinColor are mutable instances that are changed in place, never replaced, so the
 * quads, target and the identity checks in updateLogicalState keep pointing at the live values.
 */
public class AppearancePage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(AppearancePage.class);

    /**
     * Channel values are given on a 0 to 255 scale and divided by 255, with opaque alpha. They are
     * used only when the race has no body config.
     */
    public static final ColorRGBA DEFAULT_HAIR_COLOR = new ColorRGBA(76f / 255f, 22f / 255f, 9f / 255f, 1);
    public static final ColorRGBA DEFAULT_SKIN_COLOR = new ColorRGBA(161f / 255f, 121f / 255f, 72f / 255f, 1);

    private EntityData ed;

    private Label view;
    private GuiControlListener viewListener = new ViewListener();

    private TextField nameField;

    // Hair color
    private ColorRGBA hairColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    /**
     * Holds the color that Reset restores. It is a separate instance because onAttach overwrites
     * it from the race's body config, and that must not change the shared constant.
     */
    private ColorRGBA defaultHairColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    private ActionButton hairColorButton;
    private QuadBackgroundComponent hairQuad;

    // Skin color
    private ColorRGBA skinColor = new ColorRGBA(DEFAULT_SKIN_COLOR);
    private ColorRGBA defaultSkinColor = new ColorRGBA(DEFAULT_SKIN_COLOR);
    private ActionButton skinColorButton;
    private QuadBackgroundComponent skinQuad;

    /**
     * The popup is shared by both color buttons. Whichever button opened it decides where chooser
     * changes go, through target.
     */
    private Container colorChooserPopup;
    private ColorChooser colorChooser;
    /**
     * Follows the chooser's model, so update() reports a change once per new color.
     */
    private VersionedReference<ColorRGBA> colorRef;
    /**
     * Points at either hairColor or skinColor. It is set when the popup opens and compared by
     * identity in updateLogicalState to pick which component to write.
     */
    private ColorRGBA target;

    /**
     * A template is never in both lists at once: wearing moves it from availableTemplates to
     * wornClothing, and removing moves it back.
     */
    private VersionedList<ClothingTemplate> availableTemplates = new VersionedList<>();
    private VersionedList<Clothing> wornClothing = new VersionedList<>();
    private Clothing defaultShirt;
    private Clothing defaultShorts;

    private ClothingEditor clothingConfig;
    private ListBox<Clothing> wornClothingList;

    /**
     * Every worn item's cells are added into this one accumulator. lookupCellArray hands it out
     * for any id the decorator asks for.
     */
    private DefaultClothingAccumulator clothingAccumulator
            = new DefaultClothingAccumulator(32, 32, 32);
    /**
     * wearClothing and removeClothing bump this version. A value above lastFab means the
     * accumulator is stale. The version also becomes the "fab" add-on value, so every clothing
     * change produces a new shape name.
     */
    private long clothingVersion = 1;
    private long lastFab = 0;

    private InputMapper inputMapper;
    private InputHandler inputHandler = new InputHandler();
    /**
     * Yaw is in radians and kept within 0 up to but not including two pi by InputHandler.
     */
    private float yaw = FastMath.QUARTER_PI; // 45 degrees
    private float pitch = 0f;
    /**
     * Pitch is clamped to this range in radians, so the model can tilt only about 0.5 radians
     * either way.
     */
    private float minPitch = -0.5f;
    private float maxPitch = 0.5f;
    private String lastModelName;
    private Spatial model;
    private CharacterDecorator decorator;
    private ModelUpdater updater = new ModelUpdater();

    private VersionedReference<AvailableClothing> availableClothingRef;

    /**
     * Builds the whole form once. The preview label comes first, then a popup holding the color
     * chooser and an Ok button, then a grid of label, value and button rows, and finally the
     * clothing editor and worn list.
     */
    public AppearancePage() {
        super("Appearance");

        setNextActions(new CheckFieldsAction());

        view = new Label("");
        // Each time the preview label is reshaped, the 3D viewport is resized to match it.
        view.getControl(GuiControl.class).addListener(viewListener);
        view.setPreferredSize(new Vector3f(400, 600, 0));
        view.setBackground(new QuadBackgroundComponent(GuiGlobals.getInstance().loadTexture("Interface/old-paper-flattened.png", false, false)));

        this.inputMapper = GuiGlobals.getInstance().getInputMapper();

        ElementId baseId = getElementId().child("form");

        colorChooserPopup = new Container(baseId.child("popup"));
        colorChooser = colorChooserPopup.addChild(new ColorChooser(baseId.child("colorChooser"), GuiGlobals.getInstance().getStyles().getDefaultStyle()));

        Container buttons = new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.None));
        colorChooserPopup.addChild(buttons);
        // This empty label fills the first cell, which FillMode.First stretches, so the Ok button
        // is pushed to the far side.
        buttons.addChild(new Label(""));
        buttons.addChild(new ActionButton(new CallMethodAction("Ok", this, "closeColorPopup")));

        colorRef = colorChooser.getModel().createReference();

        Container props = addChild(new Container(baseId.child("container")));
        props.addChild(new Label("Name:", baseId.child("name.label")));
        // The trailing number is the column index, so each row reads label in column 0, value in
        // column 1 and button in column 2.
        this.nameField = props.addChild(new TextField("", baseId.child("value.textField")), 1);
        nameField.setPreferredWidth(200);
        props.addChild(new ActionButton(new CallMethodAction("Random", this, "randomizeName"),
                baseId.child("value.button")), 2);

        // Added with no column, so it takes a new row of its own and acts as a blank spacer
        // between the name row and the color rows.
        props.addChild(new Label("  "));

        props.addChild(new Label("Hair Color:", baseId.child("name.label")));
        this.hairColorButton = props.addChild(new ActionButton(new CallMethodAction("", this, "changeHairColor"),
                baseId.child("value.color.button")), 1);
        hairQuad = new QuadBackgroundComponent(hairColor);
        hairColorButton.setBackground(hairQuad);
        props.addChild(new ActionButton(new CallMethodAction("Reset", this, "resetHairColor"),
                baseId.child("value.button")), 2);

        props.addChild(new Label("Skin Color:", baseId.child("name.label")));
        this.skinColorButton = props.addChild(new ActionButton(new CallMethodAction("", this, "changeSkinColor"),
                baseId.child("value.color.button")), 1);
        skinQuad = new QuadBackgroundComponent(skinColor);
        skinColorButton.setBackground(skinQuad);
        props.addChild(new ActionButton(new CallMethodAction("Reset", this, "resetSkinColor"),
                baseId.child("value.button")), 2);

        addChild(new Label("Available Clothing:"));

        this.clothingConfig = this.addChild(new ClothingEditor(availableTemplates));
        addChild(new ActionButton(new CallMethodAction("Wear", this, "wearClothing")));

        addChild(new Label("Worn Clothing:"));

        this.wornClothingList = this.addChild(new ListBox<>(wornClothing));

        addChild(new ActionButton(new CallMethodAction("Remove", this, "removeClothing")));

    }

    @Override
    protected void onInitialize(CharacterEditor editor) {
        this.ed = getCharacterEditor().getEntityData();
        this.availableClothingRef = getCharacterEditor().getAvailableClothing().createReference();
    }

    @Override
    protected boolean onSetCharacter(Entity character) {

        if (character == null) {
            decorator = null;
            return false;
        }

        loadAvailableClothing(character);

        boolean shouldEdit = false;

        Name name = getBaseComponent(Name.class);
        if (name == null) {
            shouldEdit = true;
            this.nameField.setText("");
        } else {
            nameField.setText(name.getName());
        }

        SkinColor skin = getBaseComponent(SkinColor.class);
        if (skin != null) {
            skinColor.set(skin.getColor());
        } else {
            shouldEdit = true;
        }

        HairColor hair = getBaseComponent(HairColor.class);
        if (hair != null) {
            hairColor.set(hair.getColor());
        } else {
            // A missing hair color is written straight away with the current value. A missing skin
            // color is filled in later by onAttach from the race defaults.
            setComponent(new HairColor(hairColor));
            shouldEdit = true;
        }

        log.info("********* shouldEdit:" + shouldEdit);

        if (shouldEdit) {
            this.decorator = CharacterDecorators.standardDecorators(getCharacterEditor().getApplication().getAssetManager(),
                    this::lookupCellArray);
            this.updater.setDecorator(decorator);
        }

        return shouldEdit;
    }

    /**
     * The id is only logged. Every request gets the same merged accumulator, so the decorator sees
     * all worn clothing as one cell array.
     */
    protected CellArray lookupCellArray(CellArrayId id) {
        log.info("lookupCellArray(" + id + ")");
        // All worn clothing is accumulated into a single cell array
        return clothingAccumulator.getCells();
    }

    @Override
    public Panel getView() {
        return view;
    }

    /**
     * Lemur panels grow toward +x from their translation, so adding width times scale gives the
     * top-right corner. For example, a translation x of 100, width 80 and scale 1 give x = 180,
     * which is then turned into popup-node local space.
     */
    protected Vector3f getTopRight(Panel p) {
        Vector3f size = p.getSize();
        Vector3f scale = p.getWorldScale();
        Vector3f pos = p.getWorldTranslation().clone();
        pos.x += size.x * scale.x;

        return GuiGlobals.getInstance().getPopupState().getGuiNode().worldToLocal(pos, null);
    }

    protected Vector3f getTopLeft(Panel p) {
        Vector3f pos = p.getWorldTranslation().clone();
        return GuiGlobals.getInstance().getPopupState().getGuiNode().worldToLocal(pos, null);
    }

    protected void resetHairColor() {
        hairColor.set(defaultHairColor);
        updateHairColor();
        updateAppearance(false, false);
    }

    /**
     * Places the popup at the button's top-left corner and points target at hairColor, so later
     * chooser changes flow into the hair color.
     */
    protected void changeHairColor() {

        Vector3f pos = getTopLeft(hairColorButton);
        colorChooserPopup.setLocalTranslation(pos);

        target = hairColor;
        colorChooser.setColor(target);

        GuiGlobals.getInstance().getPopupState().showPopup(colorChooserPopup);
    }

    protected void resetSkinColor() {
        skinColor.set(defaultSkinColor);
        updateSkinColor();
        updateAppearance(false, false);
    }

    protected void changeSkinColor() {

        Vector3f pos = getTopLeft(skinColorButton);
        colorChooserPopup.setLocalTranslation(pos);

        target = skinColor;
        colorChooser.setColor(target);

        GuiGlobals.getInstance().getPopupState().showPopup(colorChooserPopup);
    }

    /**
     * Only detaches the popup. target keeps its last value until a color button sets it again.
     */
    protected void closeColorPopup() {
        colorChooserPopup.removeFromParent();
    }

    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);

        boolean appearanceChanged = false;

        // When the chooser's model changes, the new color is copied into whichever instance target
        // points at, and the matching component is written.
        if (colorRef.update()) {
            target.set(colorRef.get());

            if (target == hairColor) {
                updateHairColor();
            } else if (target == skinColor) {
                updateSkinColor();
            }
            appearanceChanged = true;
        }

        boolean availableChanged = availableClothingRef.update();

        // A color change or a pending clothing change does an ordinary update, and that update
        // repaints only when clothingVersion is above lastFab. Otherwise, a change in the
        // available-clothing list forces a repaint and a rebuild even though the version and shape
        // name did not change.
        if (appearanceChanged || clothingVersion > lastFab) {
            updateAppearance(false, false);
        } else if (availableChanged) {
            // Force the worn clothing cell art to get updated
            updateAppearance(false, true);
        }
    }

    /**
     * Writes the component only when the stored color is missing or differs, so repeated frames
     * with the same color cause no component change.
     */
    protected void updateHairColor() {
        HairColor existing = getComponent(HairColor.class);
        if (existing != null && Objects.equals(existing.getColor(), hairColor)) {
            // Nothing to do
            return;
        }

        setComponent(new HairColor(hairColor));
    }

    protected void updateSkinColor() {
        SkinColor existing = getComponent(SkinColor.class);
        if (existing != null && Objects.equals(existing.getColor(), skinColor)) {
            // Nothing to do
            return;
        }

        setComponent(new SkinColor(skinColor));
    }

    @Override
    protected void onAttach() {
        log.info("onAttach()");

        // Make sure we have some minimal components set
        Race race = getComponent(Race.class);
        String raceId = race.getTypeName(ed);
        BodyConfig config = getCharacterEditor().getBodyConfigs().getFirst(raceId);
        if (config != null) {
            this.defaultSkinColor.set(config.getSkinColor());
            this.defaultHairColor.set(config.getHairColor());
        } else {
            this.defaultSkinColor.set(DEFAULT_SKIN_COLOR);
            this.defaultHairColor.set(DEFAULT_HAIR_COLOR);
        }

        SkinColor skin = getBaseComponent(SkinColor.class);
        if (skin == null) {
            skinColor.set(this.defaultSkinColor);
            setComponent(new SkinColor(skinColor));
        }

        HairColor hair = getBaseComponent(HairColor.class);
        if (hair == null) {
            hairColor.set(this.defaultHairColor);
            setComponent(new HairColor(hairColor));
        }

        // Passing now runs both halves of the job inline on this thread, and force repaints the
        // clothing even if the version is unchanged.
        updateAppearance(true, true);

        getCharacterEditor().openViewport();
        inputMapper.activateGroup("Character Editor");
        inputMapper.addAnalogListener(inputHandler,
                CharacterEditorFunctions.F_PAN,
                CharacterEditorFunctions.F_CRANE,
                CharacterEditorFunctions.F_ZOOM);
    }

    @Override
    protected void onDetach() {
        log.info("onDetach()");
        getCharacterEditor().closeViewport();
        inputMapper.deactivateGroup("Character Editor");
        inputMapper.removeAnalogListener(inputHandler,
                CharacterEditorFunctions.F_PAN,
                CharacterEditorFunctions.F_CRANE,
                CharacterEditorFunctions.F_ZOOM);
    }

    protected void updateRotation(Spatial model) {

        if (model == null) {
            return;
        }

        // rot is the pitch rotation times the yaw rotation, so yaw spins the model about its
        // vertical axis first and pitch then tilts it about X.
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        model.setLocalRotation(rot);
    }

    /**
     * Gets a preview shape id from the race and color components, then puts in a "fab" add-on for
     * the current clothing version in place of any existing one. The name goes to the updater,
     * which ignores equal names. now runs the job inline. Otherwise the job is queued, and force
     * makes it rebuild even when the name has not changed.
     */
    protected void updateAppearance(boolean now, boolean force) {

        EntityComponent[] components = new EntityComponent[]{
                getComponent(Race.class),
                getComponent(HairColor.class),
                getComponent(SkinColor.class)
        };

        String shapeId = getCharacterEditor().getCharacterSession().getCharacterPreviewShapeId(components);
        ShapeName name = ShapeName.parse(shapeId);

        log.info("shapeName before:" + name);

        // See if we need to repaint any clothing
        if (force || clothingVersion > lastFab) {
            repaintClothing();
            // Recording the version here stops the next frame from repainting the same clothing
            // again.
            lastFab = clothingVersion;
        }

        ShapeName existing = name.findAddOnType("fab");
        name.getAddOns().remove(existing);

        // Add the new one
        ShapeName fabric = new ShapeName("fab", String.valueOf(clothingVersion));
        name.getAddOns().add(fabric);

        log.info("Replaced:" + existing + " with:" + fabric);

        log.info("shapeName after:" + name);

        if (updater != null) {
            updater.setShapeName(name);
        }

        if (now) {
            updater.runOnWorker();
            updater.runOnUpdate();
        } else {
            updater.enqueueIfNeeded(force);
        }
    }

    protected void loadAvailableClothing(Entity character) {

        log.info("loadAvailableClothing(" + character + ")");
        this.availableTemplates.clear();
        // wornClothing was just cleared, so the defaults below are worn on every load whenever
        // their templates exist.
        this.wornClothing.clear();

        ClothingTemplateIndex index = getCharacterEditor().getClothingTemplateIndex();
        availableTemplates.addAll(index.getTemplates());

        for (ClothingTemplate template : availableTemplates) {
            // Defaults are matched by info name. If several templates share a name, the last one
            // wins.
            if ("Burlap Shirt".equals(template.getInfoName())) {
                defaultShirt = ClothingEditor.fromTemplate(template);
            } else if ("Burlap Shorts".equals(template.getInfoName())) {
                defaultShorts = ClothingEditor.fromTemplate(template);
            }
        }

        // If nothing is worn then put on the defaults
        if (this.wornClothing.isEmpty()) {
            if (defaultShirt != null) {
                wornClothing.add(defaultShirt);
                // Removing the template keeps the same item from being offered for wearing a
                // second time.
                availableTemplates.remove(defaultShirt.getTemplate());
            }
            if (defaultShorts != null) {
                wornClothing.add(defaultShorts);
                availableTemplates.remove(defaultShorts.getTemplate());
            }
        }

        Collections.sort(availableTemplates);

        log.info("Available templates:");
        for (ClothingTemplate c : availableTemplates) {
            log.info("   " + c);
        }
    }

    protected void wearClothing() {
        // The editor returns null when it cannot build an item, and then the lists and version are
        // left alone. The preview catches up on the next frame because the version moves above
        // lastFab.
        Clothing clothing = this.clothingConfig.createClothing();
        if (clothing == null) {
            // Nothing to do
            return;
        }

        availableTemplates.remove(clothing.getTemplate());
        wornClothing.add(clothing);

        clothingVersion++;

    }

    protected void removeClothing() {
        Clothing clothing = this.wornClothingList.getSelectedItem();
        if (clothing == null) {
            // Nothing to do
            return;
        }

        availableTemplates.add(clothing.getTemplate());
        wornClothing.remove(clothing);

        // add appends to the end, so the list is sorted again to keep the available templates in
        // order.
        Collections.sort(availableTemplates);

        clothingVersion++;
    }

    /**
     * Rebuilds the accumulator from scratch, adding each worn item in list order. An item's shape
     * is looked up by its template's info name, and the shape name gives the cell array id. Cells
     * come from the data session and are color-remapped when the item has a remap. An item with no
     * shape is logged and skipped, and the rest are still painted.
     */
    protected void repaintClothing() {
        log.info("repaintClothing()");
        clothingAccumulator.clear();

        for (Clothing c : wornClothing) {
            String shapeName
                    = getCharacterEditor().getAvailableClothing().getClothingShape(c.getTemplate().getInfoName());
            log.info("shapeName:" + shapeName);
            if (shapeName == null) {
                log.error("Missing shape name for:" + c.getTemplate().getInfoName());
                continue;
            }
            ShapeName shape = ShapeName.parse(shapeName);
            if (log.isTraceEnabled()) {
                log.trace("  shape:" + shape);
            }
            CellArrayId cellArrayId = CellArrayId.fromString(shape.getName());
            log.info("cellArrayId:" + cellArrayId);
            if (log.isTraceEnabled()) {
                log.trace("  id:" + cellArrayId);
            }

            CellArray cells = getDataSession().getCellArray(cellArrayId);
            if (log.isTraceEnabled()) {
                log.trace("  cells:" + cells);
            }

            Map<Integer, Integer> remap = c.calculateRemap();
            if (!remap.isEmpty()) {
                cells = FabricUtils.remap(cells, remap);
            }

            clothingAccumulator.addCells(cells);
        }
    }

    /**
     * Visits every geometry under the spatial and sets LocalLighting to one shared opaque black. A
     * material whose definition does not declare that parameter is left unchanged.
     */
    protected static void fixLocalLighting(Spatial spatial) {
        final ColorRGBA localLighting = new ColorRGBA(0, 0, 0, 1);
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            public void visit(Geometry geom) {
                Material mat = geom.getMaterial();
                log.info("geom:" + geom.getName() + " ------- mat:" + mat.getName());
                if (mat.getMaterialDef().getMaterialParam("LocalLighting") != null) {
                    mat.setColor("LocalLighting", localLighting);
                }
            }
        });
    }

    protected void randomizeName() {

        Race race = getComponent(Race.class);
        // The male name set is used when there is no race or the race subtype is not "Female".
        String key = "/people/all-male.nameset";
        if (race != null) {
            RaceType raceType = getCharacterEditor().getRaces().getRace(race.getTypeName(ed));
            if ("Female".equals(raceType.getSubtype())) {
                key = "/people/all-female.nameset";
            }
        }

        log.info("Race:" + race + "  key:" + key);

        // Each call uses a new Random, so repeated clicks give different names.
        List<Cluster> clusters = NameGeneratorCache.getGenerator(key).generateWord(3, 8, new Random());
        String word = Cluster.toWords(clusters);

        nameField.setText(word);
    }

    /**
     * Splits a preview rebuild into two halves. runOnWorker loads or clones and decorates a model
     * off the render thread, and runOnUpdate swaps it into the viewport. changeCount counts edits,
     * and changeCountRef records the count the running job took. working allows only one job at a
     * time. Edits made while a job runs are picked up when it finishes, because the count is then
     * above the recorded value.
     */
    protected class ModelUpdater implements Job {

        // The preferred name of the model.  Some of this is set from
        // update code and some is on the job thread.  We use a simple
        // synchronized for most updates.
        private ShapeName shapeName;
        private CharacterDecorator decorator;
        private int changeCount;
        private int changeCountRef;
        private boolean working;
        private Spatial currentModel;
        /**
         * Records the asset name of the last loaded model, so a rebuild with the same asset clones
         * the current model instead of loading it again.
         */
        private String lastModelName;
        // When the job runs, it creates a new model here
        private volatile Spatial newModel;

        public ModelUpdater() {
        }

        public Spatial getModel() {
            return currentModel;
        }

        /**
         * Counts as a change, so the next enqueueIfNeeded starts a rebuild with the new decorator.
         */
        public void setDecorator(CharacterDecorator decorator) {
            this.decorator = decorator;
            this.changeCount++;
        }

        public synchronized void setShapeName(ShapeName shapeName) {
            log.info("ModelUpdater.setShapeName(" + shapeName + ")");
            // An equal name is ignored, so an unchanged appearance on each frame does not keep
            // starting jobs.
            if (Objects.equals(this.shapeName, shapeName)) {
                return;
            }
            this.shapeName = shapeName;
            this.changeCount++;
        }

        /**
         * While a job runs, a forced request only bumps changeCount so the finishing job requeues
         * itself. When idle, a job starts only if forced or if there were changes since the last
         * snapshot. For example, with count 5 and ref 5 nothing happens, but one setShapeName
         * raises the count to 6 and a job starts.
         */
        public synchronized void enqueueIfNeeded(boolean force) {
            if (working) {
                if (force) {
                    this.changeCount++;
                }
                return;
            }
            if (!force && changeCount <= changeCountRef) {
                return;
            }
            working = true;
            getCharacterEditor().getJobState().execute(this, -1);

        }

        @Override
        public void runOnWorker() {
            ShapeName name;
            Spatial oldModel;
            // Taking the name, the current model and the count snapshot together makes every
            // change up to this point count as handled by this run.
            synchronized (this) {
                // Snatch the current state while holding the lock so the
                // existing model, if any, stays intact.
                name = this.shapeName;
                oldModel = this.currentModel;
                this.changeCountRef = changeCount;
            }

            if (decorator == null) {
                return;
            }
            if (name == null) {
                return;
            }

            // See if we can reuse the last loaded model
            String assetName = name.getFullName() + ".j3o";

            // When the asset name is unchanged, the displayed model is deep-cloned, so the
            // decorator works on a copy while the on-screen one stays untouched.
            if (oldModel != null && Objects.equals(lastModelName, assetName)) {
                // Just clone again
                if (oldModel != null) {
                    this.newModel = oldModel.clone(true);
                }
            } else {
                log.info("Loading model:" + assetName);
                this.newModel = getCharacterEditor().getApplication().getAssetManager().loadModel(assetName);

                this.lastModelName = assetName;

                // For the moment I'm doing some stuff directly to the material of the model
                AppearancePage.fixLocalLighting(this.newModel);
            }

            // The decorator gets the full shape name, including the fab version, and pulls the
            // clothing cells through lookupCellArray.
            this.decorator.setSpatial(this.newModel);
            this.decorator.setShapeName(name);
            this.decorator.apply();
        }

        @Override
        public double runOnUpdate() {
            if (newModel == null) {
                return 0;
            }

            // If we get here then it means we can do an update
            // so let's clear anything here.
            if (currentModel != null) {
                currentModel.removeFromParent();
            }

            this.currentModel = newModel;
            getCharacterEditor().getViewportRoot().attachChild(currentModel);
            updateRotation(currentModel);

            // Enqueue again if changes have happened since we started.
            // Note: enqueueIfNeeded() will do its own
            // synchronization but we need to synchronize here anyway
            // to keep from clearing the working flag when another job might
            // have been enqueued.
            synchronized (this) {
                // Clearing working and checking again happen under one lock, so a request that
                // arrived mid-job is not lost between the two steps.
                this.working = false;
                enqueueIfNeeded(false);
            }

            return 0;
        }

    }

    protected class CheckFieldsAction extends EmptyAction {

        public CheckFieldsAction() {
            super("Save and Continue");
        }

        @Override
        public void execute(Button source) {
            String name = nameField.getText().trim();
            if (name.length() == 0) {
                getCharacterEditor().showPopupMessage("Unable To Save", "Please enter a character name.");
                return;
            }

            // Save the name and proceed to the next page
            setComponent(new Name(name));

            // Apply the worn clothing changes as well
            getCharacterEditor().setWorn(wornClothing);

            getCharacterEditor().saveCharacter();

            getCharacterEditor().nextPage();
        }
    }

    private class ViewListener extends AbstractGuiControlListener {
        @Override
        public void reshape(GuiControl source, Vector3f pos, Vector3f size) {
            log.info("reshape(" + pos + ", " + size + ")");
            getCharacterEditor().resizeViewport(view);
        }
    }

    /**
     * Rotates the preview from the analog pan and crane inputs. F_ZOOM is also registered, but it
     * reaches the last branch and is only logged.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {

        @Override
        public void valueChanged(FunctionId func, InputState value, double tpf) {
            // do nothing
        }

        @Override
        public void valueActive(FunctionId func, double value, double tpf) {
            if (func == CharacterEditorFunctions.F_PAN) {
                // Yaw wraps around instead of clamping. For example, 0.1 minus value 1 times tpf
                // 0.2 gives -0.1, which becomes about 6.18.
                yaw += -value * tpf;
                if (yaw < 0) {
                    yaw += FastMath.TWO_PI;
                } else if (yaw >= FastMath.TWO_PI) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation(updater.getModel());
            } else if (func == CharacterEditorFunctions.F_CRANE) {
                // Pitch is clamped. For example, 0.45 plus 0.1 gives 0.55, which is cut to the 0.5
                // limit.
                pitch += value * tpf;
                if (pitch < minPitch) {
                    pitch = minPitch;
                } else if (pitch > maxPitch) {
                    pitch = maxPitch;
                }
                updateRotation(updater.getModel());
            } else {
                log.info("unhandled id:" + func);
            }
        }

    }
}
