/*
 * An app state that shows a modal window listing the worlds found in a world library, shows the
 * details and a map preview of the selected one, and loads that world in the background.
 * selectWorld stores a title and a callback and then enables the state. onEnable rescans the
 * library, centres the window and shows it as a modal popup. update polls the list selection each
 * frame and fills the detail panel. The select button loads a WorldManager on a daemon thread and
 * hands it, on the render thread, to startWorld. startWorld passes the world to the callback and
 * hides the window.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.GameConstants;
import zenratia.client.ui.MapPreview;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.WorldUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains the list of available worlds.
 */
public class WorldListState extends BaseAppState {

    /**
     * Static, so the static preview builders below can log too.
     */
    static Logger log = LoggerFactory.getLogger(WorldListState.class);

    private Container window;
    private Label title;
    private ListBox<WorldInfo> worldList;
    /**
     * Set by selectWorld and called by startWorld with the loaded world.
     */
    private Consumer<WorldManager> select;

    private Label worldName;
    private Label createdDate;
    private Label fractalType;
    private Label seed;
    private MapPreview mapPreview;
    private Label message;
    private Container optionButtons;

    /**
     * Built once in initialize; setSelectedWorld adds it to optionButtons only when the world has
     * no preview image file.
     */
    private Button refreshMap;

    private WorldLibrary library;

    /**
     * Backing list of the ListBox. Selection indices from selectionRef index into it, and
     * refreshList replaces its whole contents.
     */
    private VersionedList<WorldInfo> worlds = new VersionedList<>();
    /**
     * Versioned view of the selected index; update reads it only when its version changes.
     */
    private VersionedReference<Integer> selectionRef;
    /**
     * World currently shown in the detail panel; setSelectedWorld compares against it to skip
     * repeat work.
     */
    private WorldInfo selectedWorld;

    public WorldListState() {
        // Starts hidden; the window appears only once selectWorld or some other caller enables the
        // state.
        setEnabled(false);
    }

    public WorldLibrary getWorldLibrary() {
        return library;
    }

    /**
     * Title and callback are set before enabling, because onEnable shows the window at once.
     */
    public void selectWorld( String title, Consumer<WorldManager> select ) {
        this.title.setText(title);
        this.select = select;
        setEnabled(true);
    }

    /**
     * Loads the selected world off the render thread while a progress view is open. Success and
     * failure both go back through enqueue, so startWorld and showError touch the UI on the render
     * thread. Does nothing when no world is selected.
     */
    protected void select() {
        if( selectedWorld == null )
            return;
        getState(ProgressState.class).openView(this, "Loading world...");
        Thread t = new Thread(() -> {
           try {
                WorldManager world = WorldManager.loadWorld(selectedWorld);
                getApplication().enqueue(() -> {
                    startWorld(world);
                });
            } catch(Exception e) {
                log.error("Error loading world", e);
                getApplication().enqueue(()-> {
                    showError("Error Loading World", e);
                });
            } finally {
                getState(ProgressState.class).releaseView(this);
            }
        });
        // A daemon thread does not keep the JVM alive if the app exits mid-load.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Same background pattern as select, but it first resolves a WorldInfo from a directory name
     * through the library. The result goes straight to the given callback; the state is not
     * disabled and the select callback is not used. It needs initialize to have run, since library
     * is created there.
     */
    public void loadWorld( String worldDir, Consumer<WorldManager> callback ) {
        getState(ProgressState.class).openView(this, "Loading world...");
        Thread t = new Thread(() -> {
           try {
                WorldInfo info = library.loadWorldInfo(worldDir);
                WorldManager world = WorldManager.loadWorld(info);
                getApplication().enqueue(() -> {
                     callback.accept(world);
                });
            } catch(Exception e) {
                log.error("Error loading world", e);
                getApplication().enqueue(()-> {
                    showError("Error Loading World", e);
                });
            } finally {
                // Runs after both success and failure, so the progress view is always released
                // even when loading throws.
                getState(ProgressState.class).releaseView(this);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reached only through enqueue from select, so it runs on the render thread.
     */
    protected void startWorld( WorldManager world ) {
        select.accept(world);
        setEnabled(false);
    }

    public void cancel() {
        setEnabled(false);
    }

    protected void showError( String title, Throwable t ) {
        // The throwable's message becomes the detail text, and the throwable itself is passed
        // along as well.
        getState(GuiState.class).showError(title, t.getMessage(), t);
    }

    protected void createNewWorld() {
        log.info("Create new world...");
        getState(CreateWorldState.class).setEnabled(true);
    }

    @Override
    protected void initialize(Application app) {

        // Until initialize runs, library is null, and getWorldLibrary returns null.
        this.library = new WorldLibrary(ZenratiaConfig.getInstance().getWorldLibrary());

        this.window = new Container(new ElementId("window"));
        this.title = window.addChild(new Label("Select World", new ElementId("window.title")));

        // CallMethodAction invokes the method with this name on this state, so renaming
        // createNewWorld, select, cancel or refreshMap breaks the matching button.
        window.addChild(new ActionButton(new CallMethodAction(this, "createNewWorld")));

        window.addChild(new Label("Previous Worlds:"));
        Container worldSelection = window.addChild(new Container());

        // The ListBox views the worlds list directly, so refreshList changes appear without
        // rebuilding the widget.
        this.worldList = worldSelection.addChild(new ListBox<WorldInfo>(worlds));
        worldList.setVisibleItems(12);
        worldList.setCellRenderer(new WorldValueRenderer());
        selectionRef = worldList.getSelectionModel().createSelectionReference();

        // Widens the list to at least 400 units and keeps any larger width; for example, 250
        // becomes 400 and 520 stays 520. The clone leaves the returned size untouched.
        Vector3f pref = worldList.getPreferredSize().clone();
        pref.x = Math.max(400, pref.x);
        worldList.setPreferredSize(pref);

        // Constraint 1 puts the detail panel in column 1, beside the list; the value labels below
        // use the same constraint to sit next to their captions.
        Container selectedWorld = worldSelection.addChild(new Container(), 1);
        selectedWorld.setInsets(new Insets3f(10, 15, 5, 15));
        Container properties = selectedWorld.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)));
        // With no background of its own, the property grid shows the detail panel's background.
        properties.setBackground(null);

        properties.addChild(new Label("Name:"));
        ElementId valueId = new ElementId("worldList.value");
        this.worldName = properties.addChild(new Label("", valueId), 1);

        properties.addChild(new Label("Fractal:"));
        this.fractalType = properties.addChild(new Label("", valueId), 1);

        properties.addChild(new Label("Seed:"));
        this.seed = properties.addChild(new Label("", valueId), 1);

        properties.addChild(new Label("Created:"));
        this.createdDate = properties.addChild(new Label("", valueId), 1);

        // The returned textures are discarded; these calls only load the two images through the
        // asset manager before MapPreview is built.
        app.getAssetManager().loadTexture("Interface/paper.jpg");
        app.getAssetManager().loadTexture("Interface/drawn-box-64.png");

        selectedWorld.addChild(new Label(""));
        this.mapPreview = selectedWorld.addChild(new MapPreview(app.getAssetManager()));
        this.message = selectedWorld.addChild(new Label(""));
        this.optionButtons = selectedWorld.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // Not placed in any container here; setSelectedWorld adds it when it is needed.
        this.refreshMap = new ActionButton(new CallMethodAction(this, "refreshMap"));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "select")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        // The list is refreshed before positioning, and the position is computed from the window's
        // current preferred size.
        refreshList();
        resetPosition();
        // The half-transparent black backdrop blocks input to the rest of the GUI while the window
        // is open.
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        GuiGlobals.getInstance().requestFocus(window);
    }

    @Override
    public void update( float tpf ) {
        // A null index means nothing is selected, which clears the detail panel.
        if( selectionRef.update() ) {
            Integer i = selectionRef.get();
            setSelectedWorld(i == null ? null : worlds.get(i));
        }
    }

    @Override
    protected void onDisable() {
        // Removing the window closes the popup. The components stay built, so re-enabling shows
        // the same window.
        window.removeFromParent();
    }

    protected void setSelectedWorld( WorldInfo info ) {
        // Reselecting an equal world returns early, which avoids building the preview again.
        if( Objects.equals(info, selectedWorld) )
            return;
        selectedWorld = info;
        // Cleared on every change, so refreshMap is never added twice.
        optionButtons.clearChildren();
        if( selectedWorld != null ) {
            worldName.setText(info.getName());
            seed.setText(String.valueOf(info.getSeed()));
            fractalType.setText(info.getFractalName());
            createdDate.setText(String.format("%tF", info.getCreatedDate()));
            //map preview
            final GuiComponent previewImage = getPreview(info);
            mapPreview.setMap("", previewImage);

            // Worlds whose DB versions differ from the build's constants still show, with a
            // warning. The list renderer uses the same comparison.
            if(!Objects.equals(GameConstants.WORLD_DB_VERSIONS, info.getWorldDbVersions())) {
                message.setText("This world DB is incompatible with this software version.");
            } else {
                message.setText("");
            }

            // Offer a refresh when no preview image has been saved for the world
            if(!info.getFile(GameConstants.MAP_PREVIEW_IMAGE).exists())
            {
                optionButtons.addChild(refreshMap);
            }
        } else {
            worldName.setText("");
            seed.setText("");
            fractalType.setText("");
            createdDate.setText("");
            // With no world selected, the preview area shows the text Preview and no image.
            mapPreview.setMap("Preview", null);

            message.setText("");
        }
    }

    protected void refreshList() {
        // The library rescans first; the list is then replaced as a whole, so any old selection
        // index may now point at a different world.
        library.refreshList();
        worlds.clear();
        worlds.addAll(library.getWorlds());
    }

    protected void resetPosition() {
        // Calc a good location
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();
        // Centres the window horizontally and puts its top edge half its height above 55% of
        // screen height. For a 1280x720 screen and a 600x400 window, x = 340 and y = 596. A
        // 700-high window gives y = 746, which is clamped to 700.
        float x = screen.x * 0.5f - pref.x * 0.5f;
        float y = screen.y * 0.55f + pref.y * 0.5f;
        if( y > screen.y - 20 ) {
            y = screen.y - 20;
        }
        window.setLocalTranslation(x, y, 0);
    }

    /**
     * Renders a square of previewSize world units centred on the spawn found for the fractal,
     * using a WorldInfo with an empty name. With previewSize 1024 and spawn x=100, z=-50, the area
     * starts at (-412, -562).
     */
    public static QuadBackgroundComponent createPreview( String fractalType, long seed, int imageSize, double previewSize) {
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("", fractalType, seed));
        Vec3d spawn = WorldUtils.findSpawn(fractal);
        log.info("rendering map size:" + imageSize);
        BufferedImage image = WorldUtils.createMapImage(fractal, spawn, imageSize, spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5, previewSize);
        Image img = new AWTLoader().load(image, false);
        Texture texture = new Texture2D(img);
        return new QuadBackgroundComponent(texture);
    }

    public static QuadBackgroundComponent createPreviewNotAsOld( String fractalType, long seed, int imageSize, double previewSize) {
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("", fractalType, seed));
        Vec3d spawn = WorldUtils.findSpawn(fractal);

        byte[] data = WorldUtils.createPreview(fractal, imageSize, spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5, previewSize);

        ByteBuffer imageData = BufferUtils.createByteBuffer(data);
        // The byte array is wrapped as ARGB8 at imageSize by imageSize, so it must hold
        // imageSize*imageSize*4 bytes.
        Image image = new Image(Image.Format.ARGB8, imageSize, imageSize, imageData, ColorSpace.Linear);
        Texture texture = new Texture2D(image);

        return new QuadBackgroundComponent(texture);
    }

    /**
     * Same as createPreviewNotAsOld, but the bytes come from WorldUtils.createPreviewOld.
     */
    public static QuadBackgroundComponent createPreviewOld( String fractalType, long seed, int imageSize, double previewSize) {
        WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("", fractalType, seed));
        Vec3d spawn = WorldUtils.findSpawn(fractal);

        byte[] data = WorldUtils.createPreviewOld(fractal, imageSize, spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5, previewSize);

        ByteBuffer imageData = BufferUtils.createByteBuffer(data);
        Image image = new Image(Image.Format.ARGB8, imageSize, imageSize, imageData, ColorSpace.Linear);
        Texture texture = new Texture2D(image);

        return new QuadBackgroundComponent(texture);
    }

    /**
     * Renders the preview again for the selected world, shows it, and removes the refresh button.
     */
    protected void refreshMap() {
        if( selectedWorld == null )
            return;

        resetPreviewImage(selectedWorld);
        final GuiComponent previewImage = getPreview(selectedWorld);
        mapPreview.setMap("", previewImage);
        optionButtons.removeChild(refreshMap);
    }

    /**
     * Returns the preview the WorldInfo already holds, if any; otherwise it renders a new one
     * through resetPreviewImage.
     */
    public BufferedImage getPreviewImage( WorldInfo info ) {
        BufferedImage image = info.getPreview();
        if( image != null )
            return image;

        return resetPreviewImage(info);
    }

    /**
     * Uses the world's stored spawn point, or searches the fractal when there is none. It renders
     * MAP_PREVIEW_SIZE pixels covering MAP_PREVIEW_RANGE world units around that point, then hands
     * the image to WorldManager.resetWorldPreviewImage.
     */
    protected BufferedImage resetPreviewImage( WorldInfo info ) {
        WorldFractal fractal = WorldFractalFactory.create(info);
        Vec3d spawn = info.getSpawnPoint();
        if( spawn == null ) {
            spawn = WorldUtils.findSpawn(fractal);
        }
        log.info("Spawn:" + spawn);

        int imageSize = GameConstants.MAP_PREVIEW_SIZE;
        double previewSize = GameConstants.MAP_PREVIEW_RANGE;

        log.info("rendering map size:" + imageSize);
        BufferedImage image = WorldUtils.createMapImage(fractal, spawn, imageSize, spawn.x - previewSize * 0.5, spawn.z - previewSize * 0.5, previewSize);
        WorldManager.resetWorldPreviewImage(info, image);
        return image;
    }

    public GuiComponent getPreview( WorldInfo info ) {
        BufferedImage image = getPreviewImage(info);
        // The false argument tells AWTLoader not to flip the image vertically.
        Image img = new AWTLoader().load(image, false);
        Texture texture = new Texture2D(img);
        return new QuadBackgroundComponent(texture);
    }

    /**
     * List cell renderer that prefixes and colours worlds whose DB versions do not match the
     * build.
     */
    private class WorldValueRenderer extends DefaultValueRenderer<WorldInfo> {

        private final ColorRGBA VALID_COLOR = new ColorRGBA(0.4f, 0.25f, 0.25f, 0.85f);
        private final ColorRGBA INVALID_COLOR = new ColorRGBA(0.5f, 0.1f, 0.1f, 0.85f);

        @Override
        protected String valueToString( WorldInfo value ) {
            if(!Objects.equals(GameConstants.WORLD_DB_VERSIONS, value.getWorldDbVersions())) {
                return "[Invalid] " + value.getName();
            }
            return value.getName();
        }

        @Override
        public Panel getView( WorldInfo value, boolean selected, Panel existing ) {
            // The cast to Label relies on the view built by DefaultValueRenderer being a Label.
            Panel result = super.getView(value, selected, existing);
            if(!Objects.equals(GameConstants.WORLD_DB_VERSIONS, value.getWorldDbVersions())) {
                ((Label)result).setColor(INVALID_COLOR);
            } else {
                ((Label)result).setColor(VALID_COLOR);
            }

            return result;
        }
    }
}
