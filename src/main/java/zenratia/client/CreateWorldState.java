/*
 * Runs a modal dialog that creates a world from a name, a fractal type and a seed. The Random and
 * Preview buttons fill in a seed and render a map preview on a worker thread through JobState.
 * Create builds a WorldInfo, then runs a job that creates the world and loads the sedectiles
 * around its spawn point on a worker, reporting through a progress tracker; on the update thread
 * it starts the world and closes the dialog. The window is built once in initialize and shown as a
 * modal popup whenever the state is enabled.
 */
package zenratia.client;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.texture.Texture;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.lemur.text.DocumentModelFilter;
import com.simsilica.lemur.text.TextFilters;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.progress.view.TrackerView;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zenratia.GameConstants;
import zenratia.client.ui.MapPreview;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateWorldState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateWorldState.class);
    
    private Container window; 
    private TextField nameField;
    private Selector<String> fractalField;
    private TextField seedField;    
    private Label preview;
    private MapPreview mapPreview;
    private TrackerView trackerView;

    /**
     * Starts disabled; the dialog appears only when something enables the state.
     */
    public CreateWorldState() {
        setEnabled(false);
    }
 
    /**
     * Checks name, seed and fractal in that order and does nothing if any is missing, which leaves
     * the dialog open for correction.
     */
    protected void generate() {
        String name = getName();
        if( name == null ) {
            // If there isn't a name then it's not going
            // to be a valid generate.
            return;
        }
        
        Long seed = getSeed();
        if( seed == null ) {
            return;
        }
        String fractal = getFractal();
        if( fractal == null ) {
            return;
        }
        
        // Create the world info
        WorldLibrary library = getState(WorldListState.class, true).getWorldLibrary();
        // The library comes from WorldListState, which must already be attached because getState
        // is called with the fail-on-miss flag.
        WorldInfo info = library.createWorldInfo(name, fractal, seed); 
        
        ProgressState progress = getState(ProgressState.class);
        // This state is the owner key of the progress view; runOnUpdate releases the view with the
        // same key.
        progress.openView(this, "Creating world...");

        ZenratiaConfig config = ZenratiaConfig.getInstance();        
        config.getStartupSettingInt("CreatePreloader.poolSize", 4);
         
        // Now we have to create the world
        ProgressTracker tracker = ProgressTrackers.openTracker("Discovering world...");
        // A radius of 1 gives a 3 by 3 grid, so the tracker maximum is 9.
        int radius = 1;
        int size = radius * 2 + 1;
        int total = size * size;
        tracker.setMax(total);
        
        // The trackers are captured on the calling thread because the job body runs on a worker
        // thread with its own per-thread trackers.
        ProgressTrackers.ThreadTrackers parentTrackers = ProgressTrackers.getThreadTrackers(null);
        getState(JobState.class).execute(new Job() {
        
            // Written by runOnWorker and read by runOnUpdate, which JobState calls after the
            // worker part finishes.
            private WorldManager world;
            
            @Override
            public void runOnWorker() {
                // Share the caller's progress trackers with this worker thread
                ProgressTrackers.inheritThreadTrackers(parentTrackers);
                try {
                    long start = System.nanoTime();
                    
                    // Trigger the world to load
                    world = WorldManager.createWorld(info);
                    
                    log.info("info spawn point:" + info.getSpawnPoint());
                    // This is the sedectile that holds the spawn point; getWorld gives its world
                    // coordinates, which are the origin of the square to load.
                    SedectileId center = SedectileId.fromWorld(info.getSpawnPoint());
                    log.info("center:" + center);
                 
                    // Figure the world corner coordinates of the sedectiles
                    // around the spawn point so that the needed neighbors
                    // are loaded.
                    Vec3i origin = center.getWorld(null);
                    // Half-width of the square in world units along x and z; y keeps the origin's
                    // value.
                    int viewRadius = 9216;
                    Vec3i min = origin.subtract(viewRadius, 0, viewRadius);
                    Vec3i max = origin.add(viewRadius, 0, viewRadius);
                    
                    // Convert the center to the corner sedectile
                    min = SedectileId.fromWorld(min).getWorld(null);
                    // Both corners are snapped to sedectile origins so the loop below stays on
                    // sedectile boundaries, and each step of SEDECTILE_SIZE lands in a new
                    // sedectile.
                    max = SedectileId.fromWorld(max).getWorld(null);
                    
                    List<SedectileId> toLoad = new ArrayList<SedectileId>();
                    
                    // We need the center first
                    toLoad.add(SedectileId.fromWorld(origin));
                    for( int x = min.x; x <= max.x; x += WorldGrids.SEDECTILE_SIZE ) {
                        for( int z = min.z; z <= max.z; z += WorldGrids.SEDECTILE_SIZE ) {
                            Vec3i local = new Vec3i(x, 0, z);
                            SedectileId id = SedectileId.fromWorld(local);
                            if( !toLoad.contains(id) ) {
                                toLoad.add(id);
                            }
                        }
                    }
                    
                    // Straight sequential world load
                    for( SedectileId id : toLoad ) {
                        // Each load blocks this worker thread in turn and advances the tracker by
                        // one.
                        world.getSedectileManager().getSedectile(id, true);
                        tracker.increment();                        
                    }
 
                    tracker.close(true);
 
                    long end = System.nanoTime();                    
                    // Converts nanoseconds to milliseconds; for example, 2,500,000,000 ns logs as
                    // 2500.00 ms.
                    log.info(String.format("Created world in %.02f ms", (end - start) / 1000000.0));
                } finally {
                    // Make sure we clean up 
                    ProgressTrackers.inheritThreadTrackers(null);
                } 
            }
            
            // Runs on the update thread: it starts the world, then disables this state, which
            // removes the window, then releases the progress view.
            public double runOnUpdate() {
                // Start the newly created world right away
                getState(WorldListState.class).startWorld(world);
                setEnabled(false);
                progress.releaseView(CreateWorldState.this);
                return 1;
            }
        });
    }
    
    /**
     * Only removes the window; the fields keep their text for the next time the dialog opens.
     */
    public void cancel() {
        setEnabled(false);
    }

    protected void random() {
        // Each click makes a new Random and takes an arbitrary 64-bit seed; the preview goes back
        // to its placeholder label because it no longer matches the seed.
        Random rand = new Random();
        long seed = rand.nextLong();
        seedField.setText(String.valueOf(seed));
        mapPreview.setMap("Preview", null);
    }

    /**
     * Needs only a seed; the tracker view is laid over the map preview until the job's update part
     * installs the new map and removes it.
     */
    protected void preview() {        
        Long seed = getSeed();
        if( seed == null ) {
            return;
        }
        float scale = getState(GuiState.class).getStandardScale() * window.getLocalScale().x;
  
        mapPreview.setLabel(null);
        mapPreview.getOverlayRoot().attachChild(trackerView);  
        
        getState(JobState.class).execute(new Job() {
            private QuadBackgroundComponent map;
            
            @Override
            public void runOnWorker() {
                // The preview is rendered on the worker so the update thread is not held up; its
                // size and range come from GameConstants.
                map = WorldListState.createPreview(getFractal(), seed, 
                                                   GameConstants.MAP_PREVIEW_SIZE, GameConstants.MAP_PREVIEW_RANGE);
            }
            
            public double runOnUpdate() {
                mapPreview.setMap(null, map);
                trackerView.removeFromParent();
                return 1;
            }
        });
    }

    /**
     * Returns null for null or empty text, so callers only need to test for null.
     */
    protected String getName() {
        String s = nameField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return s;
    }
    
    /**
     * Parses as decimal; invalid or out-of-range text is logged and becomes null instead of
     * throwing.
     */
    protected Long parseNumber( String s ) {
        try {        
            return Long.parseLong(s);        
        } catch( NumberFormatException e ) {
            log.info("Not a number", e);
            return null;
        }
    }
    
    /**
     * Parses base 16 without a prefix, so "ff" gives 255; a failure is logged and gives null.
     */
    protected Long parseHex( String s ) {
        try {        
            return Long.parseLong(s, 16);        
        } catch( NumberFormatException e ) {
            log.info("Not a number", e);
            return null;
        }
    }

    /**
     * Tries decimal, then hex, then the String hash: "42" gives 42 and is never read as hex 66,
     * "ff" gives 255, and text such as "my world" gives its int hashCode widened to long, so the
     * same text always yields the same seed.
     */
    protected Long getSeed() {
        String s = seedField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        
        Long result = parseNumber(s);
        if( result != null ) {
            return result;
        }
        
        // This isn't a number so maybe it's a hex
        // number
        result = parseHex(s);
        if( result != null ) {
            return result;
        }
        
        // Not a number at all so hash it
        return (long)s.hashCode();
    }

    /**
     * Returns null when nothing is selected or the selected entry is empty.
     */
    protected String getFractal() {
        String s = fractalField.getSelectedItem();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return s;
    }

    @Override
    protected void initialize(Application app) {
 
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create New World", new ElementId("window.title")));

        // Rows run down the Y axis, and each field is added to column 1 beside its label;
        // FillMode.Last gives any extra width to the last column.
        Container properties = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
 
        // Lets only letters, digits, underscore, hyphen, period and space through into the text.
        Function<Character, Character> nameFilter = TextFilters.charFilter(Predicates.or(TextFilters.isLetterOrDigit(),
                                                                                        TextFilters.isInChars('_', '-', '.', ' ')));
        DocumentModel nameModel = new DocumentModelFilter(nameFilter, null);

        properties.addChild(new Label("Name:"));        
        nameField = properties.addChild(new TextField(nameModel), 1);
        nameField.setInsets(new Insets3f(2, 2, 2, 2));
        
        VersionedList<String> fractalTypes = new VersionedList(WorldFractalFactory.getFractalTypes());
        properties.addChild(new Label("Fractal:"));
        fractalField = properties.addChild(new Selector(fractalTypes), 1);

        properties.addChild(new Label("Seed:"));
        // The seed field uses the same filter as the name, so a seed may contain letters and
        // spaces, which getSeed handles with its hash fallback.
        DocumentModel numeric = new DocumentModelFilter(nameFilter, null);
        seedField = properties.addChild(new TextField(numeric), 1);
        seedField.setInsets(new Insets3f(2, 2, 2, 2));
        
        Container seedPanel = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even)));
 
        // Remove the default background
        seedPanel.setBackground(null);
         
        // CallMethodAction finds random and preview by name, so renaming those methods breaks
        // these buttons.
        seedPanel.addChild(new ActionButton(new CallMethodAction(this, "random")));
        seedPanel.addChild(new ActionButton(new CallMethodAction(this, "preview")));

        // Setup the progress tracker for the preview window
        trackerView = new TrackerView();
        // The tracker overlay is at least 384 wide and exactly 100 tall, sits 160 units lower in
        // the preview overlay, and has a paper texture at half alpha behind it.
        trackerView.setExpandOnly(false);
        trackerView.move(0, -160, 0);
        Vector3f pref = trackerView.getPreferredSize();
        pref.x = Math.max(pref.x, 384);
        pref.y = 100;
        trackerView.setPreferredSize(pref);
        Texture paper = app.getAssetManager().loadTexture("Interface/paper.jpg");
        QuadBackgroundComponent qbc = new QuadBackgroundComponent(paper);
        qbc.setColor(new ColorRGBA(1, 1, 1, 0.5f));
        trackerView.setBackground(qbc);
 
        mapPreview = window.addChild(new MapPreview(app.getAssetManager()));
          
        Container buttons = window.addChild(new Container(new SpringGridLayout( Axis.X, Axis.Y )));
        // generate and cancel are likewise bound by method name.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "generate")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));        
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        // The window is centered before it is shown; the modal popup covers everything behind it
        // with black at 75% opacity.
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState()
                        .showModalPopup(window, new ColorRGBA(0, 0, 0, 0.75f)); 
    }

    @Override
    protected void onDisable() {
        // The window is detached but kept, so the next enable shows the same window that
        // initialize built.
        window.removeFromParent();
    }
    
}
