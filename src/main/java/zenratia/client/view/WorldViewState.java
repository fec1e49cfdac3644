/*
 * Keeps a cube of leaf views around the avatar's position, building each leaf's geometry on worker
 * threads and showing it under a root node attached to the application's root node. Each frame,
 * update() polls the avatar position reference and calls updateViewPosition. That method clamps
 * the position vertically, maps it to a center leaf cell, reuses cached LeafViews for slots still
 * in range, queues new or stale ones on the regular JobState by squared-distance priority, and
 * releases views that fell out of range. LeafView.runOnWorker fetches leaf, fluid and light data
 * and builds nodes; runOnUpdate swaps them in and marks the slot rendered in the shared ViewMask.
 * Leaf-change events are queued concurrently and replayed in update() as high-priority rebuilds.
 * initialize must run before onEnable, since it creates viewRoot, the slots, the mask and posRef.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.shape.Quad;
import com.jme3.shader.VarType;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.base.LightNeighborhood;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.ViewMask;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.ZenratiaConfig;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the rendered view of the world leaves around the
 * player's position.
 */
public class WorldViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldViewState.class);

    /**
     * Parent of every LeafView's leafNode; attached to the root node in onEnable and detached in
     * onDisable, while the cached views under it are kept.
     */
    private Node viewRoot;

    /**
     * Regular pool for builds driven by position changes; hiWorkers takes rebuilds triggered by
     * leaf-change events at priority -1.
     */
    private JobState workers;
    private JobState hiWorkers;
    private WorldClientService world;
    private long worldSeed;
    /**
     * Avatar position reference from AvatarState; it is null until the end of initialize, which is
     * why the setters check it before refreshing.
     */
    private VersionedReference<Vec3d> posRef;

    // Leaf grid defines how locations and cells map back and
    // forth.
    private Grid leafGrid = WorldGrids.LEAF_GRID;

    /**
     * Radius in leaf cells. After setViewRadius, y is always x plus one, so radius 3 gives (3, 4,
     * 3), the same as this initial value.
     */
    private Vec3i viewRadius = new Vec3i(3, 4, 3);
    /**
     * Placeholder y of -1000, which a clamped position, whose y is at least yMin, does not map to
     * in the first non-forced comparison.
     */
    private Vec3i centerCell = new Vec3i(0, -1000, 0);
    /**
     * World origin of the center leaf, plus the bounds of the loaded box; all three are recomputed
     * in updateViewPosition and read by the distance queries.
     */
    private Vec3i centerWorld = new Vec3i();
    private Vec3i minCorner = new Vec3i();
    private Vec3i maxCorner = new Vec3i();
    /**
     * Caps setViewRadius on x (7 cells) and sizes the ViewMask created in initialize.
     */
    private Vec3i maxViewRadius = new Vec3i(7, 9, 7);
    private ViewMask viewMask;
    /**
     * yMin and yMax bound the vertical clamp of the view center. With viewRadius.y 4 they are
     * 4*32=128 and 672-128-32=512, and setViewRadius recomputes them.
     */
    private int maxBuildHeight = 672;
    private float yMin = viewRadius.y * 32;
    private float yMax = maxBuildHeight - viewRadius.y * 32 - 32;

    // This identifies where in the array the slots are and how
    // they should be prioritized.
    private Slot[] slots;
    /**
     * Number of leaf cells between the unclamped and the clamped center on y; it feeds every
     * slot's priority so that the leaf holding the avatar sorts first.
     */
    private int realCenterOffset;

    // A single geometry that just represents a leaf's worth of space
    // and is copied for the debug wireframe.
    private Geometry debugCellTemplate;
    /**
     * Debug box colors for a leaf that is loading, empty, or has geometry. The center leaf's box
     * is drawn red instead.
     */
    private ColorRGBA loadingColor = new ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f);
    private ColorRGBA emptyColor = new ColorRGBA(0.2f, 0.4f, 0.6f, 0.1f);
    private ColorRGBA filledColor = new ColorRGBA(1, 1, 0, 0.5f);

    /**
     * One LeafView per LeafId in range. After updateViewPosition its size should equal
     * slots.length, which the end of that method checks.
     */
    private Map<LeafId, LeafView> viewCache = new HashMap<LeafId, LeafView>();
    /**
     * Registered with the world service in initialize and removed in cleanup.
     */
    private LeafObserver leafObserver = new LeafObserver();

    private GeometryFactory geomFactory;
    private FogSettings fogSettings;
    /**
     * Set only when the blackboard delivers FogSettings. While it is null, update() skips fog
     * refreshes.
     */
    private VersionedReference<FogSettings> fogSettingsRef;

    // Scheduled regenerations of leaf nodes.
    private ConcurrentLinkedQueue<LeafId> updatedLeafIds = new ConcurrentLinkedQueue<LeafId>();

    /**
     * When true, runOnWorker turns on wireframe in the render state of every generated material.
     */
    private boolean wireframe = false;
    private boolean smoothLighting = true;
    private boolean wireDebug = false;
    private boolean showFlora = true;
    private boolean maskDebugEnabled = false;
    /**
     * GUI node showing the mask layers; built on first need and reused afterwards.
     */
    private Spatial maskDebug;

    /**
     * Mirrors the TestMode flag pushed to the block materials.
     */
    private boolean debugTest = false;

    /**
     * Margin to the nearer of the two bounds, negative when v lies outside them. For example, v=10
     * in [0,96] gives min(10,86)=10, and v=-5 gives -5.
     */
    private double minDist( double v, double min, double max ) {
        return Math.min( v - min, max - v );
    }

    /**
     *  Returns the distance from the view position to the nearest edge
     *  of the loaded area.  Returns Double.POSITIVE_INFINITY if the
     *  position is outside of the loaded area.
     */
    public double getVisualRadius() {
        // Reads the corners left by the last updateViewPosition, so it needs posRef, which is set
        // in initialize.
        Vec3d pos = posRef.get();

        // Figure out the closest edge in each dimension
        double x = minDist(pos.x, minCorner.x, maxCorner.x);
        // Any negative margin means the position is outside the box on that axis, so the later
        // axes are not checked.
        if( x < 0 )
            return Double.POSITIVE_INFINITY;
        double y = minDist(pos.y, minCorner.y, maxCorner.y);
        if( y < 0 )
            return Double.POSITIVE_INFINITY;
        double z = minDist(pos.z, minCorner.z, maxCorner.z);
        if( z < 0 )
            return Double.POSITIVE_INFINITY;

        // Smallest margin over the three axes, e.g. margins 40, 10 and 70 give 10.
        return Math.min(x, Math.min(y, z));
    }

    /**
     * Same test as getVisualRadius, but against a fixed radius-3 box around centerWorld instead of
     * the current corners, which also add an extra 32 at the max side.
     */
    public double getDefaultVisualRadius() {
        int defaultRadius = 3;
        // With radius 3, x and z span ±96 and y spans ±128, matching the extra vertical leaf that
        // setViewRadius adds.
        int xzRadius = defaultRadius * 32;
        int yRadius = defaultRadius * 32 + 32;

        Vec3d c1 = new Vec3d(centerWorld).subtractLocal( xzRadius, yRadius, xzRadius );
        Vec3d c2 = new Vec3d(centerWorld).addLocal( xzRadius, yRadius, xzRadius );

        Vec3d pos = posRef.get();

        // Figure out the closest edge in each dimension
        double x = minDist(pos.x, c1.x, c2.x);
        if( x < 0 )
            return Double.POSITIVE_INFINITY;
        double y = minDist(pos.y, c1.y, c2.y);
        if( y < 0 )
            return Double.POSITIVE_INFINITY;
        double z = minDist(pos.z, c1.z, c2.z);
        if( z < 0 )
            return Double.POSITIVE_INFINITY;

        return Math.min(x, Math.min(y, z));
    }

    /**
     * Gap from x to the range, or 0 inside it. For example, x=100 with range 0..32 gives 68, and
     * x=-4 gives 4.
     */
    private double edgeDistance( double x, double xMin, double xMax ) {
        if( x < xMin ) {
            return xMin - x;
        } else if( x > xMax ) {
            return x - xMax;
        }
        return 0;
    }

    /**
     * Returns 0 before initialize. Otherwise it starts from the visual radius and shrinks it to
     * the distance from the position to the nearest slot box whose leaf is not rendered yet.
     */
    public double getNearestBlankDistance() {
        if( slots == null || posRef == null )
            return 0;

        Vec3d pos = posRef.get();

        // Squared so it can be compared with the squared per-slot distances, then rooted at the
        // end. An infinite visual radius stays infinite unless some slot is unrendered.
        double minDistSq = getVisualRadius();
        minDistSq *= minDistSq;

        Vec3d slotPos = new Vec3d();

        for( Slot slot : slots ) {
            if( slot.leafView == null || !slot.leafView.rendered ) {
                Vec3i cellOffset = slot.cellOffset;

                // A slot box spans 32 units on each axis from centerWorld plus the slot's world
                // offset.
                slotPos.set(centerWorld).addLocal(slot.worldOffset);
                // Build the corners
                double x1 = slotPos.x;
                double y1 = slotPos.y;
                double z1 = slotPos.z;
                double x2 = x1 + 32.0;
                double y2 = y1 + 32.0;
                double z2 = z1 + 32.0;

                double xDist = edgeDistance( pos.x, x1, x2 );
                double yDist = edgeDistance( pos.y, y1, y2 );
                double zDist = edgeDistance( pos.z, z1, z2 );

                // For pos (10,50,10) and box x 32..64, y 0..32, z 0..32, the gaps are 22, 18 and
                // 0, so distSq is 484+324=808, about 28.4 units.
                double distSq = xDist * xDist + yDist * yDist + zDist * zDist;
                if( distSq < minDistSq ) {
                    minDistSq = distSq;
                }
            }
        }

        return Math.sqrt(minDistSq);
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    /**
     * Has no equality check, so each call rebuilds or removes the debug boxes. It walks slots,
     * which are built in initialize.
     */
    public void setShowGrid( boolean b ) {
        this.wireDebug = b;
        resetWireDebug();
    }

    public boolean getShowGrid() {
        return wireDebug;
    }

    public void setShowFlora( boolean b ) {
        // Only a real change walks the current views; views finished later apply the flag
        // themselves in runOnUpdate.
        log.info("setShowFlora(" + b + ") existing:" + showFlora);
        if( this.showFlora == b )
            return;
        this.showFlora = b;

        resetFlora();
    }

    public boolean getShowFlora() {
        return showFlora;
    }

    /**
     * Sets TestMode only on block materials whose definition declares that parameter; the others
     * are skipped.
     */
    public void setDebugTestEnabled( boolean f ) {
        if( this.debugTest == f )
            return;
        this.debugTest = f;

        GameSessionState session = getState(GameSessionState.class);
        for( Material m : session.getBlockMaterials().values() ) {
            if( m.getMaterialDef().getMaterialParam("TestMode") == null )
                continue;
            m.setBoolean("TestMode", f);
        }
    }

    public boolean getDebugTestEnabled() {
        return debugTest;
    }

    /**
     * Both listener methods delegate to the world service, which is set in initialize.
     */
    public void addCellChangeListener( CellChangeListener l ) {
        this.world.addCellChangeListener(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        this.world.removeCellChangeListener(l);
    }

    public void setViewRadius( int radius ) {
        setViewRadius( radius, true );
    }

    /**
     * Clamps to [0, maxViewRadius.x]. For example, 10 becomes 7, giving viewRadius (7,8,7), yMin
     * 256 and yMax 672-256-32=384. An unchanged x returns early and rebuilds nothing.
     */
    public void setViewRadius( int radius, boolean store ) {
        log.info("setViewRadius(" + radius + ")");
        radius = Math.min(radius, maxViewRadius.x);
        radius = Math.max(0, radius);
        if( viewRadius.x == radius )
            return;

        // Load one extra leaf in the y direction
        viewRadius.set(radius, radius + 1, radius);
        log.info("new viewRadius:" + viewRadius);
        yMin = viewRadius.y * 32;
        yMax = maxBuildHeight - viewRadius.y * 32 - 32;

        // Clears the mask using the old slot offsets before resetSlotArray replaces them;
        // otherwise offsets outside the new cube would stay marked rendered. During initialize,
        // slots is still null, so the not-yet-created viewMask is never touched.
        clearViewMask();
        resetSlotArray();
        // posRef is null while initialize calls this, so no refresh happens then; onEnable does
        // the first one.
        if( posRef != null ) {
            updateViewPosition( posRef.get(), true );
        }

        // Writes under the same key that initialize reads back at startup.
        if( store ) {
            // Store this change to the startup settings
            ZenratiaConfig config = ZenratiaConfig.getInstance();
            log.info("updating: WorldViewState.viewRadius  to: " + radius);
            config.getStartupSettings().put("WorldViewState.viewRadius", radius);
            ZenratiaConfig.save();
        }
    }

    public int getViewRadius() {
        return viewRadius.x;
    }

    /**
     *  Toggles smooth lighting on/off and requeues the current
     *  views for regeneration.
     */
    public void setSmoothLighting( boolean b ) {
        // A forced refresh requeues every cached view, because LeafView.setSmoothLighting reports
        // a change for each view whose flag differs.
        if( smoothLighting == b )
            return;
        smoothLighting = b;
        if( posRef != null ) {
            updateViewPosition(posRef.get(), true);
        }
    }

    public boolean getSmoothLighting() {
        return smoothLighting;
    }

    /**
     * Returns -1 for negative y or when the world has no light for that leaf. Otherwise world
     * coordinates become leaf-local by subtracting the leaf origin, e.g. world (40,5,70) with
     * origin (32,0,64) reads cell (8,5,6).
     */
    public int getWorldLight( int x, int y, int z ) {
        if( y < 0 )
            return -1;

        LeafId id = LeafId.fromWorld(x, y, z);
        LightData light = world.getLight(id);
        if( light == null )
            return -1;

        Vec3i leafOrigin = id.getWorld(null);

        x -= leafOrigin.x;
        y -= leafOrigin.y;
        z -= leafOrigin.z;

        return light.getCell(x, y, z);
    }

    /**
     * Uses getLightIfPresent and returns null when no light is loaded, while negative y still
     * yields -1.
     */
    public Integer getWorldLightIfPresent( int x, int y, int z ) {
        if( y < 0 )
            return -1;

        LeafId id = LeafId.fromWorld(x, y, z);
        LightData light = world.getLightIfPresent(id);
        if( light == null )
            return null;

        Vec3i leafOrigin = id.getWorld(null);

        x -= leafOrigin.x;
        y -= leafOrigin.y;
        z -= leafOrigin.z;

        return light.getCell(x, y, z);
    }

    /**
     * The true flag makes a missing GameSystemsState fail the lookup rather than return null.
     */
    protected long lookupWorldSeed() {
        GameSystemsState systems = getState(GameSystemsState.class, true);
        WorldSeed seed = systems.get(WorldSeed.class);
        return seed.getSeed();
    }

    @Override
    protected void initialize( Application app ) {
        log.info("initialize()");

        ZenratiaConfig config = ZenratiaConfig.getInstance();
        // Enablement comes from startup settings; BaseAppState runs onEnable after initialize if
        // the state is enabled.
        setEnabled(config.getStartupSetting("WorldViewState.enabled", true));

        int viewRadius = config.getStartupSettingInt("WorldViewState.viewRadius", 3);
        log.info("viewRadius:" + viewRadius);
        // store=false so the startup value is not written back to the config.
        setViewRadius(viewRadius, false);

        viewRoot = new Node("WorldViewRoot");

        // Create our view mask so we can do hinted frustum culling based on it
        viewMask = new ViewMask(leafGrid, maxViewRadius);

        // Add the view mask to the blackboard so that other systems can piggyback on
        // our hinted culling
        Blackboard blackboard = getState("session", BlackboardState.class, true).getBlackboard();
        // Published on the session blackboard under ViewMask.class, so other systems read the same
        // mask this state updates.
        blackboard.set(ViewMask.class, viewMask);

        // Setup to receive the fog settings
        blackboard.onInitialize(FogSettings.class, fogSettings -> {
                // The reference created here is the one update() polls to trigger resetFog.
                log.info("Adopting fogSettings:" + fogSettings);
                this.fogSettings = fogSettings;
                this.fogSettingsRef = fogSettings.createReference();
            });

        // But just try to grab it now to be sure we have it because we want it in LeafViews
        this.fogSettings = getState(EnvironmentState.class).getFogSettings();
        log.info("Early-grabbed fogSettings:" + fogSettings);

        // Prefers the pool registered as regularWorkers and falls back to any JobState.
        // priorityWorkers, by contrast, must exist.
        this.workers = getState("regularWorkers", JobState.class);
        if( this.workers == null ) {
            log.info("Missed 'regularWorkers' falling back to any JobState.");
            this.workers = getState(JobState.class);
        }
        this.hiWorkers = getState("priorityWorkers", JobState.class, true);

        world = (WorldClientService)getState(GameSessionState.class, true).getWorld();
        geomFactory = getState(GameSessionState.class, true).getGeometryFactory();

        // Lookup the world seed for later
        this.worldSeed = lookupWorldSeed();

        // Also create the template for our debug grid
        WireBox box = new WireBox( 15.9f, 15.9f, 15.9f );
        // WireBox takes half extents, so 15.9 makes a box just inside a 32-unit leaf.
        // resetWireDebug moves each copy by 16 to fill its leaf.
        Geometry geom = new Geometry( "debugBox", box );
        // Alpha blending and the transparent bucket are needed because every debug color has alpha
        // below 1.
        geom.setMaterial( GuiGlobals.getInstance().createMaterial( loadingColor, false ).getMaterial() );
        geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setQueueBucket( RenderQueue.Bucket.Transparent );
        this.debugCellTemplate = geom;

        // Events arriving before the first update() just wait in updatedLeafIds.
        world.addLeafChangeListener(leafObserver);

        // Need to create our slots
        // The count depends on our viewRadius
        resetSlotArray();

        // Obtain the position reference from the avatar...
        posRef = getState(AvatarState.class).createPositionReference();

        log.info("initialized()");
    }

    /**
     * No-op when unchanged; otherwise shows or hides the GUI view through resetMaskDebug.
     */
    public void setMaskDebug( boolean f ) {
        if( this.maskDebugEnabled == f ) {
            return;
        }
        this.maskDebugEnabled = f;        
        resetMaskDebug();
    }

    public boolean getMaskDebug() {
        return this.maskDebugEnabled;
    }

    protected void resetMaskDebug() {
        // Shown only when both the flag and the state are enabled; onDisable detaches it
        // separately.
        boolean visible = maskDebugEnabled && isEnabled();
        if( visible ) {
            if( maskDebug == null ) {
                createViewMaskDebugView();
            }
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(maskDebug);
            maskDebug.setLocalTranslation(0, 0, 0);
        } else if( maskDebug != null ) {
            maskDebug.removeFromParent();
        }
    }

    /**
     * Builds one quad per y layer of the mask texture array, laid out left to right with a 2-unit
     * gap between quads.
     */
    protected void createViewMaskDebugView() {
        Vec3i maskSize = viewMask.getSize();
        // Should be stored as a factory somewhere
        Material mat = new Material(getApplication().getAssetManager(), "MatDefs/UnshadedArray.j3md");
        mat.setTexture("ColorMap", viewMask.getMaskTextures());

        Node debug = new Node("maskDebug");
        for( int i = 0; i < maskSize.y; i++ ) {
            Quad quad = new Quad(maskSize.x, maskSize.z);
            // Replaces the default 2-component coordinates with 3-component ones whose third value
            // i picks the array layer for that quad.
            quad.clearBuffer(VertexBuffer.Type.TexCoord);
            quad.setBuffer(VertexBuffer.Type.TexCoord, 3, new float[] {
                    0, 0, i,
                    1, 0, i,
                    1, 1, i,
                    0, 1, i
                });
            Geometry geom = new Geometry("maskTest", quad);
            geom.setMaterial(mat);
            // Each quad is maskSize.x wide, so layer i starts at (maskSize.x + 2) * i.
            geom.setLocalTranslation((maskSize.x + 2) * i, 5, 0);
            debug.attachChild(geom);
        }
        debug.setLocalScale(1);
        debug.move(1, 1, 0);
        this.maskDebug = debug;
    }

    @Override
    protected void cleanup( Application app ) {
        // Only the listener is removed here; views, jobs and the blackboard entry are left as they
        // are.
        world.removeLeafChangeListener(leafObserver);
    }

    @Override
    protected void onEnable() {
        // Reattaching viewRoot and forcing a refresh re-marks the ViewMask that onDisable cleared,
        // using the cached views' rendered flags.
        log.info("onEnable()");

        ((SimpleApplication)getApplication()).getRootNode().attachChild(viewRoot);

        // If we are re-enabled then we want to start fresh
        updateViewPosition( posRef.get(), true );

        resetMaskDebug();
    }

    @Override
    protected void onDisable() {
        // Cached views and queued jobs survive a disable; only the scene attachment and the mask
        // are dropped.
        viewRoot.removeFromParent();

        clearViewMask();

        if( maskDebug != null ) {
            maskDebug.removeFromParent();
        }
    }

    /**
     * Position changes are applied before queued leaf changes, so leafChanged only looks up views
     * in the current cache, and ids of views just released are ignored.
     */
    public void update( float tpf ) {

        // update() on the reference returns true only when the avatar position changed since the
        // last check.
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);
        }

        if( fogSettingsRef != null && fogSettingsRef.update() ) {
            resetFog();
        }

        // LeafObserver may fill this queue from other threads; draining it here keeps all
        // viewCache access inside update().
        LeafId leafId = null;
        while( (leafId = updatedLeafIds.poll()) != null ) {
            leafChanged(leafId);
        }
    }

    /**
     *  Builds the slot array sized for the current view radius
     *  and populates it with all the slot objects sorted by priority.
     */
    protected void resetSlotArray() {
        // One slot per cell of the cube; radius 3 gives 7×9×7 = 441 slots.
        int xSize = viewRadius.x * 2 + 1;
        int ySize = viewRadius.y * 2 + 1;
        int zSize = viewRadius.z * 2 + 1;

        this.slots = new Slot[xSize * ySize * zSize];
        int index = 0;
        for( int x = -viewRadius.x; x <= viewRadius.x; x++ ) {
            for( int y = -viewRadius.y; y <= viewRadius.y; y++ ) {
                for( int z = -viewRadius.z; z <= viewRadius.z; z++ ) {
                    // Each slot's priority uses the current realCenterOffset.
                    slots[index] = new Slot(x, y, z, realCenterOffset);
                    index++;
                }
            }
        }
        // Sorted by ascending priority, so slots[0] is nearest the real center. Arrays.sort on
        // objects is stable, so ties keep their x, y, z build order.
        Arrays.sort(slots);
    }

    /**
     * Logs pool counts only at debug level.
     */
    protected void dumpWorkerStats( String pre, JobState pool ) {
        if( log.isDebugEnabled() ) {
            log.debug(pre + " WorkerPool, queued:" + pool.getQueuedCount()
                    + " active:" + pool.getActiveCount());
        }
    }

    /**
     * A change recomputes every slot's priority and resorts; updateViewPosition then requeues
     * views whose queued priority no longer matches.
     */
    protected void setRealCenterOffset( int offset ) {
        if( this.realCenterOffset == offset ) {
            return;
        }
        log.info("Resetting real center offset to:" + offset);
        this.realCenterOffset = offset;
        for( Slot s : slots ) {
            s.setRealCenterOffset(offset);
        }
        Arrays.sort(slots);
    }

    /**
     * LeafIds handed to a pool and not yet finished by runOnUpdate; it is only used to warn about
     * queuing a leaf twice.
     */
    private Set<LeafId> working = new HashSet<LeafId>();

    /**
     * Computes the clamped center, updates the mask and corners, then reconciles viewCache with
     * the slots. forceRefresh skips the early return when the center cell is unchanged.
     */
    public void updateViewPosition( Vec3d pos, boolean forceRefresh ) {

        // Clamp the view center vertically so that the loaded area
        // stays within the bounds of the world.
        boolean clamped = false;
        // With viewRadius.y 4, a y of 50 is raised to 128 and a y of 600 is lowered to 512, so the
        // cube never extends past the clamp range.
        Vec3d adjusted = pos.clone();
        if( adjusted.y < yMin ) {
            adjusted.y = yMin;
        } else if( adjusted.y > yMax ) {
            adjusted.y = yMax;
        }

        // realCenter uses the raw position. With 32-high leaves, pos.y 50 becomes realCenter.y 1
        // and newCenter.y 4, an offset of -3, and the slot three cells below the center gets
        // priority 0.
        Vec3i newCenter = leafGrid.worldToCell(adjusted);
        Vec3i realCenter = leafGrid.worldToCell(pos);
        setRealCenterOffset(realCenter.y - newCenter.y);
        // The offset is updated before this return, so slot order follows the avatar even when the
        // clamped center does not move.
        if( !forceRefresh && newCenter.equals( centerCell ) ) {
            return;
        }
        if( log.isDebugEnabled() )
            log.debug("updateViewPosition(" + pos + ") newCenter:" + newCenter);
        centerCell.set(newCenter);
        // Origin of the center leaf, used for the mask, the corners and every slot position below.
        centerWorld = leafGrid.cellToWorld(centerCell);

        // Update the view mask
        this.viewMask.setCenterWorld(centerWorld);
        // Box from centerWorld - radius*32 to centerWorld + radius*32 + 32. Radius (3,4,3) at
        // centerWorld (64,128,0) gives min (-32,0,-96) and max (192,288,128).
        minCorner.set(centerWorld).subtractLocal(viewRadius.mult( 32 ));
        maxCorner.set(centerWorld).addLocal(viewRadius.mult( 32 ));
        maxCorner.addLocal( 32, 32, 32 );

        if( log.isDebugEnabled() ) {
            log.debug("Refreshing local view, centerWorld:" + centerWorld + "   pos:" + pos);
        }

        // First pass, we look up all of the current locations, note
        // if we need updates and cache working ones.
        Set<LeafId> toRemove = new HashSet<LeafId>(viewCache.keySet());
        // Scratch vector reused for each slot's world position.
        Vec3d world = new Vec3d();
        for( Slot e : slots ) {
            world.set(centerWorld).addLocal(e.worldOffset);
            // A skipped slot gets no cache entry, so the size check at the end reports the
            // mismatch.
            if( world.y < 0 ) {
                // Skip stuff below the world
                log.warn("Skipping entry below the world:" + world);
                continue;
            }
            // Removing the id from toRemove marks the leaf as still wanted; whatever is left
            // afterwards is released.
            LeafId leafId = LeafId.fromWorld(world);
            toRemove.remove(leafId);

            // Find the leaf view
            LeafView view = viewCache.get(leafId);
            // New leaf: the mask marks it unrendered, the constructor attaches its node to
            // viewRoot, and it is queued at the slot's priority.
            if( view == null ) {
                viewMask.setRendered(e.cellOffset, false);
                view = new LeafView(e.getId(), leafId);
                view.setSmoothLighting(smoothLighting);
                viewCache.put(leafId, view);
                // add returns false when the id is already in flight.
                if( !working.add(leafId) ) {
                    log.warn("queuing but already working:" + leafId);
                }
                dumpWorkerStats("regular", workers);
                view.queued = true;
                view.queuedPriority = e.basePriority;
                workers.execute(view, e.basePriority);
            } else {
                // The view is still cached, let's see if it still needs requeuing
                viewMask.setRendered(e.cellOffset, view.rendered);
                // The smooth-lighting flag changed, which also cleared rendered, so the leaf is
                // rebuilt.
                if( view.setSmoothLighting(smoothLighting) ) {
                    if( !working.add(leafId) ) {
                        log.warn("re-queuing but already working:" + leafId);
                    }

                    dumpWorkerStats("regular", workers);
                    view.queued = true;
                    view.queuedPriority = e.basePriority;
                    workers.execute(view, e.basePriority);
                } else if(  view.queuedPriority > -1
                            && view.queuedPriority != e.basePriority ) {

                    // Then we need an update to prioritize it better
                    view.queued = true;
                    view.queuedPriority = e.basePriority;
                    workers.execute(view, e.basePriority);
                }
            }

            // Called for every slot, reused or new, because the slot offset and center flag change
            // whenever the center moves.
            view.updateOffset(e.worldOffset);
            view.setCenter(e.basePriority == 0);
            e.leafView = view;
        }

        // Always mark the highest priority slot as the center
        if( slots[0].leafView != null ) {
            slots[0].leafView.setCenter(true);
        }

        // Remove the old views
        for( LeafId remove : toRemove ) {
            LeafView view = viewCache.remove(remove);
            if( view == null ) {
                continue;
            }
            // Only a still-queued view can be cancelled. If cancel fails, the job may still
            // finish, but release() sets released, so its runOnUpdate does nothing.
            if( view.queued ) {
                if( workers.cancel(view) ) {
                    working.remove(view.leafId);
                    view.queued = false;
                }
            }
            // Detaches the leaf node; the view is no longer referenced by the cache.
            view.release();
        }

        // Every slot should map to exactly one cached view, with none left over.
        if( viewCache.size() != slots.length ) {
            log.error("*** Major data integrity error in view cache, cache size:"
                    + viewCache.size() + "  should be:" + slots.length);
        }
    }

    /**
     *  Updates the view mask for a newly rendered leaf.  This is
     *  called after worker thread leaf generation has completed.
     */
    protected void updateViewMask( LeafId leafId ) {

        // Linear scan over all slots; called from runOnUpdate once a build lands.
        for( Slot e : slots ) {
            if( e.leafView != null && Objects.equals(e.leafView.leafId, leafId) ) {
                // found a match, update the view mask.  There should only ever be one
                viewMask.setRendered(e.cellOffset, true);
            }
        }
    }

    /**
     *  Sets everything in the current slot array to not rendered
     *  in the view mask.
     */
    protected void clearViewMask() {
        // slots is null until the first resetSlotArray.
        if( slots == null ) {
            return;
        }
        for( Slot e : slots ) {
            viewMask.setRendered(e.cellOffset, false);
        }
    }

    /**
     * Reapplies the fog settings to every geometry under viewRoot.
     */
    protected void resetFog() {
        fixFog(viewRoot);
    }

    /**
     * Slots without a view are skipped; each view adds or removes its own debug box.
     */
    protected void resetWireDebug() {
        // Find or remove the debug geometry on all leaves

        for( Slot e : slots ) {
            if( e.leafView == null )
                continue;
            e.leafView.resetWireDebug();
        }
    }

    /**
     * Each view shows or hides its flora geometry according to showFlora.
     */
    protected void resetFlora() {
        log.info("resetFlora()");

        for( Slot e : slots ) {
            if( e.leafView == null )
                continue;
            e.leafView.resetFlora();
        }
    }

    /**
     * Leaves outside the cache are ignored. Cached ones go to hiWorkers at priority -1, which also
     * keeps them out of the reprioritizing branch in updateViewPosition.
     */
    protected void leafChanged( LeafId leafId ) {
        if( log.isTraceEnabled() ) {
            log.trace("leafChanged(" + leafId + ")");
        }
        LeafView view = viewCache.get(leafId);
        if( log.isTraceEnabled() )
            log.trace("view:" + view);
        if( view != null ) {
            dumpWorkerStats("high", hiWorkers);
            view.queued = true;
            view.queuedPriority = -1;
            hiWorkers.execute(view, -1);
        }
    }

    protected void fixFog( Spatial s ) {
        // Fade distance follows the horizontal radius, e.g. 3 gives 96. fogSettings must already
        // be set.
        float fadeDistance = viewRadius.x * 32;
        updateFogDistance(s, fogSettings.getFogDistance(), fadeDistance, fogSettings.getFogColor());
    }

    /**
     * Walks every geometry under s and changes only materials that declare UseFog.
     */
    protected void updateFogDistance( Spatial s, final float distance, final float fadeDistance, final ColorRGBA fogColor ) {
        s.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                // Only materials that support fog are updated
                Material mat = geom.getMaterial();
                if( mat.getParam("UseFog") == null )
                    return;
                // A positive distance sets exponential density to its inverse, e.g. 200 gives
                // 0.005; zero or less turns fog off.
                if( distance > 0 ) {
                    mat.setBoolean("UseFog", true);
                    mat.setFloat("ExpFog", 1.0f / distance );
                    mat.setColor("FogColor", fogColor);
                } else {
                    mat.setBoolean("UseFog", false);
                }

                // FadeDistance is set only when the material declares it and the fade distance is
                // positive.
                if( fadeDistance > 0 && mat.getParam("FadeDistance") != null ) {
                    mat.setFloat("FadeDistance", fadeDistance);
                }
            }
        });
    }

    /**
     *  Keeps track of the camera offset slots that we
     *  are concerned with.
     */
    private class Slot implements Comparable<Slot> {
        /**
         * cellOffset is the slot's leaf offset from the clamped center, worldOffset is that offset
         * times 32, and leafView is the view currently assigned by updateViewPosition.
         */
        Vec3i cellOffset;
        int realCenterOffset;
        int basePriority;
        Vec3d worldOffset;
        LeafView leafView;

        public Slot( int x, int y, int z, int realCenterOffset ) {
            this.cellOffset = new Vec3i(x, y, z);
            this.realCenterOffset = realCenterOffset;
            calculatePriority();
            this.worldOffset = new Vec3d(x * 32, y * 32, z * 32);
        }

        /**
         * For realCenterOffset -3 and slot (1,-2,0): x=1, y=-3-(-2)=-1, z=0, so the priority is
         * 1+1+0=2.
         */
        private void calculatePriority() {
            // Priority is the squared distance from the real (unclamped)
            // center in leaf cells.
            int x = cellOffset.x;
            int y = realCenterOffset - cellOffset.y;
            int z = cellOffset.z;
            this.basePriority = ( x * x ) + ( y * y ) + ( z * z );
        }

        public void setRealCenterOffset( int realCenterOffset ) {
            this.realCenterOffset = realCenterOffset;
            calculatePriority();
        }

        /**
         * Orders by priority alone; equal priorities compare as 0.
         */
        public int compareTo( Slot o ) {
            if( basePriority < o.basePriority )
                return -1;
            if( basePriority > o.basePriority )
                return 1;
            return 0;
        }

        /**
         * Used as the LeafView's slot label in log output.
         */
        public String getId() {
            return String.format("Slot:[%d, %d, %d]:%d", cellOffset.x, cellOffset.y, cellOffset.z, basePriority );
        }
    }

    /**
     * Matched against geometry names. Matching geometry is hidden with CullHint.Always when
     * showFlora is false and restored to Inherit otherwise.
     */
    private static Set<String> floraTypes = new HashSet<String>( Arrays.asList( new String[] {
            "mesh:MaterialType{name=flowers, layer=9, geomReqs=[Sizes]}:Points",
            "mesh:MaterialType{name=dry-flowers, layer=9, geomReqs=[Sizes]}:Points",
            "mesh:MaterialType{name=grass-atlas, geomReqs=[IndexedNormals]}:Triangles",
            "mesh:MaterialType{name=dry-grass-atlas, geomReqs=[IndexedNormals]}:Triangles"
            } ) );

    /**
     *  Encapsulates the area represented by a leaf in the
     *  world.
     */
    private class LeafView implements Job {

        /**
         * slotId is the label of the slot that created the view; it is kept even when the view
         * later moves to another slot.
         */
        private String slotId;
        private LeafId leafId;
        /**
         * leafNode is attached to viewRoot at construction. parts is the node currently shown, and
         * generatedParts is the worker's latest result.
         */
        private Node leafNode;
        private Geometry debugGeom;
        private LeafData leafData;
        private FluidData fluidData;
        private CellData lightData;
        private Node parts;
        private Node generatedParts;

        /**
         * rendered is set by runOnUpdate and cleared when smooth lighting changes;
         * updateViewPosition copies it into the mask.
         */
        private boolean rendered = false;
        private boolean smoothLighting = false;
        private boolean released = false;
        private boolean center = false;
        private ColorRGBA boxColor = loadingColor;

        /**
         * Volatile because runOnWorker clears it on a worker thread while updateViewPosition reads
         * it to decide on cancelling.
         */
        private volatile boolean queued;
        /**
         * Slot priority at the last queueing, or -1 when the view was queued on the high-priority
         * pool.
         */
        private int queuedPriority;

        /**
         * Attaches the node to viewRoot immediately and throws when the leaf origin is at or above
         * maxBuildHeight.
         */
        public LeafView( String slotId, LeafId leafId ) {
            this.slotId = slotId;
            this.leafId = leafId;
            this.leafNode = new Node( "leafNode:" + leafId );
            viewRoot.attachChild(leafNode);
            Vec3i world = leafId.getWorld(null);
            if( world.y >= maxBuildHeight ) {
                throw new IllegalArgumentException("LeafID exceeds world height:672  y:" + world.y);
            }
            resetWireDebug();
        }

        /**
         * When enabled, clones the template and moves it by 16 so the box is centered in the leaf,
         * then reapplies the current color.
         */
        public void resetWireDebug() {
            if( wireDebug ) {
                debugGeom = debugCellTemplate.clone(false);
                debugGeom.move( 16f, 16f, 16f );
                this.leafNode.attachChild(debugGeom);
                setBoxColor(this.boxColor);
            } else if( this.debugGeom != null ) {
                this.debugGeom.removeFromParent();
            }
        }

        /**
         * Holds this view's lock, the same one used when generatedParts is written and read.
         */
        public void resetFlora() {
            // Searches for the known flora geometry types and shows
            // or hides them.
            synchronized( this ) {
                leafNode.depthFirstTraversal( new SceneGraphVisitorAdapter() {

                    @Override
                    public void visit( Geometry geom ) {
                        if( floraTypes.contains(geom.getName()) ) {
                            // Show or hide
                            if( showFlora ) {
                                geom.setCullHint( Spatial.CullHint.Inherit );
                            } else {
                                geom.setCullHint( Spatial.CullHint.Always );
                            }
                        }
                    }
                } );
            }
        }

        /**
         * Reapplies the stored color so the red center override is added or dropped.
         */
        public void setCenter( boolean f ) {
            this.center = f;
            setBoxColor(this.boxColor);
        }

        /**
         *  Sets the smoothLighting state and returns true if it
         *  actually changed.
         */
        public boolean setSmoothLighting( boolean b ) {
            // Clearing rendered makes the next updateViewPosition mark the slot unrendered in the
            // mask until the rebuild lands.
            if( smoothLighting == b )
                return false;
            smoothLighting = b;
            rendered = false;
            return true;
        }

        /**
         * x and z use only the slot offset, while y adds centerWorld.y, so leaves are placed
         * relative to the center horizontally but at absolute height vertically.
         */
        public void updateOffset( Vec3d worldOffset ) {

            leafNode.setLocalTranslation((float)worldOffset.x,
                    (float)(centerWorld.y + worldOffset.y),
                            (float)worldOffset.z);
        }

        /**
         * Clears queued first, so a later cancel attempt is skipped once the job has started.
         */
        public void runOnWorker() {
            queued = false;

            long start = System.nanoTime();
            leafData = world.getLeaf(leafId);
            long end = System.nanoTime();
            if( log.isDebugEnabled() ) {
                log.debug("LeafView:" + leafId + " Retrieved leaf data in:" + ( end - start ) / 1000000.0 + " ms");
            }

            if( log.isTraceEnabled() ) {
                log.trace("loaded(" + leafId + "):" + leafData);
            }
            // Returns without touching generatedParts, so runOnUpdate reattaches the previous
            // result, if any.
            if( leafData == null ) {
                // Can't proceed... we'll leave the previous parts on screen
                // as a marker for now.
                log.error("null leaf data for:" + leafId + " loc:" + leafId.getWorld(null));
                return;
            }

            Node temp;
            // Generation holds the leaf data's lock so the raw cells are read as one consistent
            // set.
            synchronized( leafData ) {

                start = System.nanoTime();
                this.fluidData = world.getFluid(leafId);
                end = System.nanoTime();
                log.debug("Retrieved fluid data in:" + ( end - start ) / 1000000.0 + " ms");

                if( fluidData == null ) {
                    log.error("null fluid data for:" + leafId + " loc:" + leafId.getWorld(null));
                    return;
                }

                // generatedParts becomes null, so runOnUpdate shows the empty color and attaches
                // nothing.
                if( leafData.isEmpty() && fluidData.isEmpty() ) {
                    // Well, we got the info we need to know that
                    // there's nothing here
                    this.generatedParts = null;
                    return;
                }

                leafId.getWorld(null);

                // Gather the light data including the neighboring leaves
                start = System.nanoTime();
                // Light is wrapped with its neighbors so that lighting at the leaf edges can use
                // adjacent cells.
                LightData leafLight = world.getLight(leafId);
                this.lightData = new LightNeighborhood(world, leafLight);
                end = System.nanoTime();
                log.debug("loaded light data in:" + ( end - start ) / 1000000.0 + " ms");

                if( log.isTraceEnabled() ) {
                    log.trace("loaded light data");
                }

                temp = new Node("Parts:" + leafId);

                // Blocks and fluid go into one temporary node, with fluid under its own child;
                // each is built only when its data is non-empty.
                if( !leafData.isEmpty() ) {
                    geomFactory.generateBlocks(temp,
                                               leafData.getRawCells(),
                                               this.lightData,
                                               this.smoothLighting);
                }

                if( !fluidData.isEmpty() ) {
                    Node fluid = new Node("Fluid:" + leafId);
                    temp.attachChild(fluid);
                    geomFactory.generateFluid(  fluid,
                                                fluidData.getRawCells(),
                                                leafData.getRawCells(),
                                                this.lightData,
                                                this.smoothLighting );
                }
            }

            // Fog is applied before the node becomes visible, so new geometry matches the current
            // settings.
            fixFog(temp);

            if( wireframe ) {
                temp.depthFirstTraversal( new SceneGraphVisitorAdapter() {
                    @Override
                    public void visit( Geometry geom ) {
                        geom.getMaterial().getAdditionalRenderState().setWireframe(true);
                    }
                } );
            }

            // Ensure proper memory visibility of generatedParts
            synchronized( this ) {
                // Published under this view's lock; runOnUpdate reads it under the same lock.
                this.generatedParts = temp;
            }
        }

        /**
         * Runs after runOnWorker. Releases the working entry, swaps the new parts in, and updates
         * the mask and box color.
         */
        public double runOnUpdate() {
            if( log.isDebugEnabled() ) {
                log.debug("WorkerPool LeafView:" + this + " runOnUpdate():" + released);
            }
            // Removed first so a released view also leaves the working set.
            working.remove(leafId);
            if( released ) {
                // Slot has already been removed from our viewport
                return 0;
            }

            // The old parts are detached before the swap, so at most one result is shown.
            if( this.parts != null ) {
                this.parts.removeFromParent();
            }
            // Ensure proper memory visibility of generatedParts
            synchronized( this ) {
                this.parts = this.generatedParts;
            }
            rendered = true;
            // Marks the mask even when the leaf turned out empty.
            updateViewMask(leafId);

            if( parts != null && this.leafNode.getParent() != null ) {
                setBoxColor(filledColor);
                // Empty results get the filled color but are not attached, and return 0.
                if( !parts.getChildren().isEmpty() ) {
                    leafNode.attachChild(parts);
                    // Newly built flora must be hidden explicitly, since resetFlora only reached
                    // geometry that existed at the time.
                    if( !showFlora ) {
                        // make sure/apply any flora changes
                        resetFlora();
                    }
                    return 1.0;
                }
            } else {
                setBoxColor( emptyColor );
            }
            return 0;
        }

        /**
         * Stores the requested color before the red override, so setCenter(false) restores it.
         * Assumes debugGeom exists whenever wireDebug is on.
         */
        protected void setBoxColor( ColorRGBA color ) {
            this.boxColor = color;
            if( center ) {
                color = ColorRGBA.Red;
            }
            if( wireDebug ) {
                MatParamOverride override = new MatParamOverride(VarType.Vector4, "Color", color);
                debugGeom.addMatParamOverride(override);
            }
        }

        /**
         * released turns any pending runOnUpdate into a no-op.
         */
        public void release() {
            released = true;
            // Remove ourselves from the view
            this.leafNode.removeFromParent();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" + System.identityHashCode(this) + "[slot:" + slotId + ", leaf:" + leafId + "]";
        }
    }

    /**
     * Only enqueues the leaf id; update() drains the queue and does the actual work.
     */
    private class LeafObserver implements LeafChangeListener {
        public void leafChanged(LeafChangeEvent event) {
            if( log.isTraceEnabled() ) {
                log.trace("leafChanged(" + event + ")");
            }
            updatedLeafIds.add(event.getLeafId());
        }
    }
}
