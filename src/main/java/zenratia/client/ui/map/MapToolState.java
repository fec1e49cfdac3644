/*
 * The constructor puts the tile node and, one unit in front, the tool node under one map root.
 * initialize sizes the view from the GUI size, fixes the scale, builds the window, centers on the
 * avatar, and adds the line and area layers bound to the server's tool entities. While enabled,
 * update recenters whenever the avatar moves and updates every layer. setCenter is the one place
 * the view moves: it bumps viewVersion, which every MapPoint adds to its own version, picks the
 * tiles in range and repositions all of them. Tile images are built on a worker job. Mouse events
 * go from the listener through mousePressed, mouseMoved and mouseReleased to the active layer.
 */
package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer.Type;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.view.AvatarState;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.GameSession;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractal.Biome;
import zenratia.world.WorldUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "Map" page of the player book: the world's terrain images of the tiles around the avatar,
 * centered on it, with the map tool layers (custom lines, protected areas) drawn over them. One
 * layer is active at a time and gets the mouse: a press and release without moving is a click,
 * moving while pressed is a drag.
 */
public class MapToolState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapToolState.class);

    /**
     * The type names of the server's tool entities that the layers' actions go to.
     */
    public static final String LINE_TOOL = "CustomMapLineTool";
    public static final String AREA_TOOL = "ProtectedAreaTool";

    /**
     * How far the map reaches from the avatar, in world units.
     */
    private static final double MAP_RADIUS = 1024;

    /**
     * How far the mouse moves while pressed, in pixels, before it is a drag.
     */
    private static final float DRAG_THRESHOLD = 3;

    private final GameSession session;
    private final EntityData ed;
    private final World world;

    private final Node mapRoot = new Node("mapRoot");
    private final Node tileRoot = new Node("mapTiles");
    private final Node toolRoot = new Node("mapTools");
    /**
     * Cached tile geometries; setCenter keeps only the ones still in range.
     */
    private final Map<TileId, Geometry> tiles = new HashMap<>();
    /**
     * Layers can watch this list through createVisibleTilesRef to learn when the set of tiles
     * changes.
     */
    private final VersionedHolder<List<TileId>> visibleTiles = new VersionedHolder<>(new ArrayList<>());
    private final Vector2f viewRadius = new Vector2f();
    private final Vec3d center = new Vec3d();
    /**
     * View units per world unit, set once in initialize.
     */
    private double scale = 1;
    /**
     * Bumped by each setCenter, so every MapPoint's version changes and its view position is
     * recomputed.
     */
    private long viewVersion;
    private VersionedReference<Vec3d> avatarPos;

    private Container window;
    private Container editorSlot;
    private Label cursorInfo;

    private CustomLineLayer lineLayer;
    private ProtectedAreaLayer areaLayer;
    private final List<DefaultMapToolLayer> layers = new ArrayList<>();
    private DefaultMapToolLayer activeLayer;

    /**
     * -1 means no press is being tracked; the four fields below describe the press in progress.
     */
    private int pressedButton = -1;
    private Vector2f pressedAt;
    private Spatial pressedHit;
    private Vec3d dragStart;
    private boolean dragging;

    public MapToolState( GameSession session, EntityData ed, World world ) {
        this.session = session;
        this.ed = ed;
        this.world = world;
        mapRoot.attachChild(tileRoot);
        mapRoot.attachChild(toolRoot);
        // Tools sit at z 1, in front of the tiles at z 0.
        toolRoot.move(0, 0, 1);
        setEnabled(false);
    }

    public Node getMapRoot() {
        return mapRoot;
    }

    public Node getToolRoot() {
        return toolRoot;
    }

    public VersionedReference<List<TileId>> createVisibleTilesRef() {
        return visibleTiles.createReference();
    }

    public MapPoint createMapPoint( Vec3d world ) {
        return new MapPoint(this, world);
    }

    /**
     * Shows the panel in the tool window, in place of the one before; null shows none.
     */
    public void setLayerEditor( Panel editor ) {
        // editorSlot is created in initialize, so this works only after that.
        editorSlot.clearChildren();
        if( editor != null ) {
            editorSlot.addChild(editor);
        }
    }

    protected long getViewVersion() {
        return viewVersion;
    }

    /**
     * The view position (in the map root's space) of the world position: the avatar is at 0, 0
     * and north (-z) is up.
     */
    protected Vector3f worldToView( Vec3d pos, Vector3f store ) {
        // With center (100, 0, 200) and scale 0.25, the world point (140, 0, 160) gives view (10,
        // 10, 0): east is right and north is up.
        return store.set((float)((pos.x - center.x) * scale), (float)((center.z - pos.z) * scale), 0);
    }

    protected Vec3d viewToWorld( float x, float y ) {
        // The inverse of worldToView with y set to 0: view (10, 10) under the same center and
        // scale gives (140, 0, 160).
        return new Vec3d(center.x + x / scale, 0, center.z - y / scale);
    }

    public void selectLines() {
        setActiveLayer(lineLayer);
    }

    public void selectAreas() {
        setActiveLayer(areaLayer);
    }

    protected void setActiveLayer( DefaultMapToolLayer layer ) {
        // Choosing the layer that is already active does not deactivate and reactivate it.
        if( activeLayer == layer ) {
            return;
        }
        if( activeLayer != null ) {
            activeLayer.onDeactivate();
        }
        activeLayer = layer;
        activeLayer.onActivate();
    }

    protected <T extends DefaultMapToolLayer> T addLayer( String toolType, T layer ) {
        // The layer's tool id is the entity whose ObjectTypeInfo matches the type name; findEntity
        // gives null when there is none.
        layer.setToolId(ed.findEntity(ObjectTypeInfo.typeFilter(toolType, ed), ObjectTypeInfo.class));
        // The view radius is already set by initialize, so each layer gets its real size at once.
        layer.updateViewPort(viewRadius);
        layers.add(layer);
        return layer;
    }

    @Override
    protected void initialize( Application app ) {
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        // Square, under the book's tabs
        float radius = Math.min(screen.x * 0.3f, (screen.y - 160) * 0.5f);
        // On a 1280 x 720 GUI the radius is min(384, 280) = 280.
        viewRadius.set(radius, radius);
        // That radius gives a scale of 280 / 1024, about 0.27 view units per world unit.
        scale = radius / MAP_RADIUS;
        // The map is centered across the screen and 40 pixels below the middle; on 720 pixels high
        // it spans y 40 to 600.
        mapRoot.setLocalTranslation(screen.x * 0.5f, (screen.y - 80) * 0.5f, 1);

        Geometry marker = new Geometry("avatar", new Quad(8, 8));
        marker.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.Red, false).getMaterial());
        // The 8 x 8 marker is shifted by half its size to center on the avatar at 0, 0, and z 30
        // keeps it in front of tiles and tools.
        marker.setLocalTranslation(-4, -4, 30);
        mapRoot.attachChild(marker);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Map", new ElementId("window.title")));
        window.addChild(new ActionButton(new CallMethodAction("Lines", this, "selectLines")));
        window.addChild(new ActionButton(new CallMethodAction("Areas", this, "selectAreas")));
        editorSlot = window.addChild(new Container());
        cursorInfo = window.addChild(new Label(""));

        avatarPos = getState(AvatarState.class, true).createPositionReference();
        // Centering here builds the first tiles before the layers exist.
        setCenter(avatarPos.get());

        lineLayer = addLayer(LINE_TOOL, new CustomLineLayer(session, ed, this, app.getAssetManager()));
        areaLayer = addLayer(AREA_TOOL, new ProtectedAreaLayer(session, ed, this, app.getAssetManager()));
        setActiveLayer(lineLayer);

        // Lemur sends this listener the cursor events picked on geometry under the map root.
        CursorEventControl.addListenersToSpatial(mapRoot, new MapMouseListener());
        getState(PlayerMenuState.class, true).addSubmenu("Map", this);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(mapRoot);
        gui.attachChild(window);
        // The window sits 10 pixels left of the map, its top level with the map's top; with the
        // map at x 640, a radius of 280 and a 150 wide window, it starts at x 200.
        window.setLocalTranslation(mapRoot.getLocalTranslation().x - viewRadius.x - 10 - window.getPreferredSize().x,
                                   mapRoot.getLocalTranslation().y + viewRadius.y, 1);
        for( DefaultMapToolLayer layer : layers ) {
            layer.start();
        }
    }

    @Override
    public void update( float tpf ) {
        // update runs only while enabled, so avatar moves made while hidden are picked up on the
        // first frame after enabling.
        if( avatarPos.update() ) {
            setCenter(avatarPos.get());
        }
        for( DefaultMapToolLayer layer : layers ) {
            layer.update();
        }
    }

    @Override
    protected void onDisable() {
        mapRoot.removeFromParent();
        window.removeFromParent();
        // Forgets a press in progress, so a release after the map is hidden again is not sent to a
        // layer.
        pressedButton = -1;
        for( DefaultMapToolLayer layer : layers ) {
            layer.stop();
        }
    }

    protected void setCenter( Vec3d pos ) {
        center.set(pos);
        // The version is bumped even when the set of tiles stays the same, since every view
        // position still moves.
        viewVersion++;
        List<TileId> visible = new ArrayList<>();
        // The tiles cover a square of MAP_RADIUS on each side of the center, all on tile row y =
        // 0.
        TileId min = TileId.fromWorld(new Vec3d(pos.x - MAP_RADIUS, 0, pos.z - MAP_RADIUS));
        TileId max = TileId.fromWorld(new Vec3d(pos.x + MAP_RADIUS, 0, pos.z + MAP_RADIUS));
        for( int x = min.getX(); x <= max.getX(); x++ ) {
            for( int z = min.getZ(); z <= max.getZ(); z++ ) {
                visible.add(new TileId(x, 0, z));
            }
        }
        // Both lists are built in the same loop order, so an unchanged set of tiles compares equal
        // and skips the rebuild.
        if( !visible.equals(visibleTiles.getObject()) ) {
            // Tiles out of range leave the cache; the rest are reattached, and new ones come from
            // createTile.
            tiles.keySet().retainAll(visible);
            tileRoot.detachAllChildren();
            for( TileId id : visible ) {
                tileRoot.attachChild(tiles.computeIfAbsent(id, this::createTile));
            }
            // Setting the object bumps the holder's version, so references from
            // createVisibleTilesRef see the change.
            visibleTiles.setObject(visible);
        }
        // Every cached tile is moved on each call, since its view position depends on the center.
        for( Map.Entry<TileId, Geometry> e : tiles.entrySet() ) {
            resetTile(e.getKey(), e.getValue());
        }
    }

    protected Geometry createTile( TileId id ) {
        Mesh mesh = new Quad(1, 1);
        // Four vertices with four floats each, all white.
        mesh.setBuffer(Type.Color, 4, new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
        Geometry geom = new Geometry("tile:" + id, mesh);
        Material mat = new Material(getApplication().getAssetManager(), "MatDefs/LineQuad.j3md");
        // The tile shows gray until its texture is ready; once the texture is set, the color
        // switches to white.
        mat.setColor("Color", ColorRGBA.Gray);
        mat.setVector2("ClipRadius", viewRadius);
        geom.setMaterial(mat);

        getState(JobState.class, true).execute(new Job() {
            private Image image;

            @Override
            public void runOnWorker() {
                // Reading the terrain and colouring it happen on a worker thread; only
                // runOnUpdate, on the update thread, touches the material.
                image = createTileImage((float[])world.getTerrainImage(id, TerrainImageType.Terrain, Resolution.High));
            }

            @Override
            public double runOnUpdate() {
                Texture2D texture = new Texture2D(image);
                texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
                mat.setTexture("Texture", texture);
                mat.setColor("Color", ColorRGBA.White);
                return 1;
            }
        });
        return geom;
    }

    /**
     * Colours the tile's ground heights (square, x major) as the world map does sea and land.
     * The image's first row is the tile's +z edge.
     */
    protected static Image createTileImage( float[] heights ) {
        // The heights must form a square: 4096 values give a 64 x 64 image.
        int size = (int)Math.sqrt(heights.length);
        ByteBuffer data = BufferUtils.createByteBuffer(size * size * 4);
        for( int row = 0; row < size; row++ ) {
            for( int col = 0; col < size; col++ ) {
                // Heights are read x major with the z index reversed, so with size 4, row 0 col 1
                // reads index 1 * 4 + 3 = 7.
                double h = heights[col * size + size - 1 - row];
                // A height equal to SEA_LEVEL counts as sea.
                int argb = WorldUtils.getMapColor(h <= WorldFractal.SEA_LEVEL ? Biome.Sea : Biome.Land, h);
                // The four bytes go from high to low, alpha first, to match ARGB8.
                data.put((byte)(argb >>> 24)).put((byte)(argb >>> 16)).put((byte)(argb >>> 8)).put((byte)argb);
            }
        }
        // Flipping makes the image read the buffer from its start.
        data.flip();
        return new Image(Image.Format.ARGB8, size, size, data, ColorSpace.sRGB);
    }

    /**
     * Sets the tile's corners in the view. The quad's texture coordinates put its image's first
     * row at the bottom.
     */
    protected void resetTile( TileId id, Geometry geom ) {
        Vec3i corner = id.getWorld(null);
        int size = WorldGrids.TILE_SIZE;
        // A larger world z is further south and so lower in the view, which is why the +z edge
        // gives the low y.
        Vector3f low = worldToView(new Vec3d(corner.x, 0, corner.z + size), new Vector3f());
        Vector3f high = worldToView(new Vec3d(corner.x + size, 0, corner.z), new Vector3f());
        Mesh mesh = geom.getMesh();
        // Corners go lower left, lower right, upper right, upper left, the same order as the
        // Quad's vertices and texture coordinates.
        mesh.setBuffer(Type.Position, 3, new float[] { low.x, low.y, 0, high.x, low.y, 0,
                                                       high.x, high.y, 0, low.x, high.y, 0 });
        mesh.updateBound();
        // The old collision data would still hold the previous corners for picking.
        mesh.clearCollisionData();
        geom.updateModelBound();
    }

    protected Vector2f toView( Vector2f screen ) {
        // Undoing the map root's transform makes a screen point at the root's translation come out
        // as view 0, 0.
        Vector3f local = mapRoot.worldToLocal(new Vector3f(screen.x, screen.y, 0), null);
        return new Vector2f(local.x, local.y);
    }

    /**
     * Both edges count as on the map.
     */
    protected boolean isOnMap( Vector2f view ) {
        return Math.abs(view.x) <= viewRadius.x && Math.abs(view.y) <= viewRadius.y;
    }

    protected void mousePressed( int button, Vector2f screen, Spatial hit ) {
        Vector2f view = toView(screen);
        // A second button pressed while one is held is ignored, as is any press outside the map
        // square.
        if( pressedButton >= 0 || !isOnMap(view) ) {
            return;
        }
        pressedButton = button;
        pressedAt = screen.clone();
        pressedHit = hit;
        // The press point in world space stays the drag's start for the whole drag.
        dragStart = viewToWorld(view.x, view.y);
        dragging = false;
    }

    protected void mouseMoved( Vector2f screen, Spatial hit ) {
        Vector2f view = toView(screen);
        Vec3d pos = viewToWorld(view.x, view.y);
        if( pressedButton < 0 ) {
            // Hovering is reported only while no button is held and the cursor is over something
            // on the map; the info reads like "140, 160  #42" when the layer knows the entity.
            if( hit != null && isOnMap(view) ) {
                activeLayer.hover(pos, hit);
                EntityId id = activeLayer.getEntityIdForCollision(hit);
                cursorInfo.setText(MapEntityEditor.format(pos) + (id == null ? "" : "  #" + id.getId()));
            }
            return;
        }
        if( dragging ) {
            activeLayer.drag(pressedButton, dragStart, pos, hit);
        } else if( screen.distance(pressedAt) >= DRAG_THRESHOLD ) {
            dragging = true;
            activeLayer.startDrag(pressedButton, dragStart, pos, pressedHit);
        }
    }

    protected void mouseReleased( int button, Vector2f screen, Spatial hit ) {
        // Releases of other buttons are ignored, and so is any release with no press tracked,
        // since -1 never matches a button index.
        if( button != pressedButton ) {
            return;
        }
        // The press is cleared before the layer is called, so the next press is accepted even if
        // the layer throws.
        pressedButton = -1;
        Vector2f view = toView(screen);
        Vec3d pos = viewToWorld(view.x, view.y);
        if( dragging ) {
            activeLayer.endDrag(button, dragStart, pos, hit);
        } else {
            activeLayer.click(button, pos, hit);
        }
    }

    private class MapMouseListener extends DefaultCursorListener {
        // Lemur's button events carry no collision, so they get the last motion's
        private Spatial hit;

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // The listener consumes every button event on the map.
            event.setConsumed();
            if( event.isPressed() ) {
                mousePressed(event.getButtonIndex(), event.getLocation(), hit);
            } else {
                mouseReleased(event.getButtonIndex(), event.getLocation(), hit);
            }
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // A motion with no collision clears the hit, so the next button event carries null.
            hit = event.getCollision() == null ? null : event.getCollision().getGeometry();
            mouseMoved(event.getLocation(), hit);
        }
    }
}
