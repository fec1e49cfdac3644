/*
 * Exercises the map page of the player book in a headless app, with each map action carried out by
 * MapToolActions on a local EntityData. Setup attaches a stub avatar, the book and the map state,
 * waits for the map to initialize, and only then opens the book on its "Map" submenu. A
 * GameSession proxy hands action calls straight to the server object, and a World proxy feeds flat
 * tile data. Tests push mouse events through drag and click, positioned relative to the map root,
 * then check components in the EntityData and spatial names under the GUI node.
 */
package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.simsilica.es.*;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.*;
import standin.server.MapToolActions;
import zenratia.client.HeadlessWorldApp;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.view.AvatarState;
import zenratia.es.*;
import zenratia.net.GameSession;

import static org.junit.jupiter.api.Assertions.*;

/** The map page in the real player book, its real layers, and the server's map tool actions run directly. */
public class MapToolStateTest {

    /**
     * Keeps only a position that a test can change; the lifecycle overrides do nothing, so the map
     * reads the avatar solely through this reference, starting at world (100, 0, 100).
     */
    static class TestAvatar extends AvatarState {
        final VersionedHolder<Vec3d> pos = new VersionedHolder<>(new Vec3d(100, 0, 100));
        @Override public VersionedReference<Vec3d> createPositionReference() { return pos.createReference(); }
        @Override protected void initialize( Application app ) {}
        @Override protected void cleanup( Application app ) {}
        @Override protected void onEnable() {}
        @Override protected void onDisable() {}
        @Override public void update( float tpf ) {}
    }

    HeadlessWorldApp app;
    EntityData ed = new DefaultEntityData();
    EntityId avatar = ed.createEntity();
    /**
     * Uses the map's own EntityData, so whatever an action creates, moves or removes is visible to
     * the assertions at once.
     */
    MapToolActions server = new MapToolActions(ed);
    TestAvatar avatarState = new TestAvatar();
    MapToolState map;

    @BeforeEach
    void start() throws Exception {
        app = HeadlessWorldApp.startApp();
        GameSession session = (GameSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GameSession.class },
            (p, m, a) -> {
                if( m.getName().equals("getAvatar") ) return avatar;
                assertTrue(server.runAction(avatar, (EntityId)a[0], (String)a[1], (Object[])a[2]));
                return null;
            });
        World world = (World)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { World.class },
            (p, m, a) -> new float[16 * 16]);
        PlayerMenuState book = new PlayerMenuState();
        map = new MapToolState(session, ed, world);
        app.run(() -> app.getStateManager().attachAll(avatarState, book, map));
        app.waitFor("map page", () -> map.isInitialized());
        app.run(() -> { book.setEnabled(true); book.selectSubmenu("Map"); });
        assertTrue(map.isEnabled());
        assertNotNull(map.getMapRoot().getParent());
    }

    @AfterEach
    void stop() {
        app.stop();
    }

    /**
     * View offsets are relative to the map root's world translation, which the tests treat as the
     * avatar's spot: world x 612 with the avatar at x 100 lands at positive view x and zero view
     * y.
     */
    Vector2f screen( float x, float y ) {
        Vector3f c = map.getMapRoot().getWorldTranslation();
        return new Vector2f(c.x + x, c.y + y);
    }

    /**
     * Presses, steps one pixel, passes the midpoint and reaches the end before releasing, all in
     * one queued task, so the state sees motion right after the press as well as at the end.
     */
    void drag( int button, float x1, float y1, float x2, float y2, Spatial hit ) throws Exception {
        app.run(() -> {
            map.mousePressed(button, screen(x1, y1), hit);
            map.mouseMoved(screen(x1 + 1, y1), hit);
            map.mouseMoved(screen((x1 + x2) / 2, (y1 + y2) / 2), hit);
            map.mouseMoved(screen(x2, y2), hit);
            map.mouseReleased(button, screen(x2, y2), hit);
        });
    }

    void click( float x, float y, Spatial hit ) throws Exception {
        app.run(() -> {
            map.mouseMoved(screen(x, y), hit);
            map.mousePressed(0, screen(x, y), hit);
            map.mouseReleased(0, screen(x, y), hit);
        });
    }

    <T extends Spatial> T find( Class<T> type, String name ) throws Exception {
        // A one-slot array lets the traversal lambda hand back its match; a null name matches any
        // name, and when several spatials match, the last one visited wins.
        Object[] found = new Object[1];
        app.waitFor(name, () -> {
            app.getGuiNode().depthFirstTraversal(s -> {
                if( type.isInstance(s) && (name == null || name.equals(s.getName())) ) found[0] = s;
            });
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    void mapPointsAndTilesFollowTheAvatar() throws Exception {
        // A line two tiles east is left out until the map moves there
        EntityId far = ed.createEntity();
        ed.setComponents(far, CustomMapLine.create(new Vec3d(2100, 0, 100), new Vec3d(2200, 0, 100), MapToolActions.LINE_PATTERN, ed),
                         new OwnedBy(avatar));
        VersionedReference<List<TileId>> tiles = map.createVisibleTilesRef();
        // Nine tiles form a 3 by 3 block around the avatar's tile, here from (-1, 0, -1) to (1, 0,
        // 1).
        assertEquals(9, tiles.get().size());
        assertTrue(tiles.get().contains(new TileId(-1, 0, -1)) && tiles.get().contains(new TileId(1, 0, 1)));
        app.waitFor("tile images", () -> ((com.jme3.scene.Node)map.getMapRoot().getChild("mapTiles")).getChildren().stream()
                .allMatch(t -> ((com.jme3.scene.Geometry)t).getMaterial().getTextureParam("Texture") != null));

        MapPoint p = map.createMapPoint(new Vec3d(612, 0, 100));
        VersionedReference<MapPoint> ref = p.createReference();
        assertNull(map.getToolRoot().getChild("line:" + far));
        float east = p.getView().x;
        assertTrue(east > 0);
        assertEquals(0, p.getView().y, 1e-4);

        app.run(() -> avatarState.pos.setObject(new Vec3d(1600, 0, 612)));
        app.waitFor("view moved", () -> ref.update());
        // The scale is east / 512 view units per world unit, since the point sat 612 − 100 = 512
        // east of the avatar; now it is 612 − 1600 = −988 away on x, and the 512 its z lies below
        // the avatar's shows as +east on y, so smaller world z means higher view y.
        assertEquals(east * (612 - 1600) / 512f, p.getView().x, 1e-3);
        assertEquals(east, p.getView().y, 1e-3);
        assertTrue(app.call(() -> tiles.update()));
        assertEquals(9, tiles.get().size());
        // Centred on the new avatar position, the block now holds (2, 0, 1) and has dropped (-1,
        // 0, -1).
        assertTrue(tiles.get().contains(new TileId(2, 0, 1)) && !tiles.get().contains(new TileId(-1, 0, -1)));
        app.waitFor("far line", () -> map.getToolRoot().getChild("line:" + far) != null);
    }

    @Test
    void dragDrawsALineThatCanBeMovedAndDeleted() throws Exception {
        // A left drag over empty map (no spatial hit) from the avatar's spot to 80 units east
        // draws a line owned by the avatar.
        drag(0, 0, 0, 80, 0, null);
        EntityId id = ed.findEntity(null, CustomMapLine.class);
        CustomMapLine line = ed.getComponent(id, CustomMapLine.class);
        assertEquals(avatar, ed.getComponent(id, OwnedBy.class).getOwnerId());
        assertEquals("/Interface/line-styles.png(0,7)", line.getPatternName(ed));
        assertEquals(100, line.getEnd1().x, 1e-3);
        assertEquals(map.viewToWorld(80, 0).x, line.getEnd2().x, 1e-3);

        // Shown, selected on hover, and its end dragged with the right button
        Spatial geom = find(Spatial.class, "line:" + id);
        // Hovering over the line selects it, which is what brings up the end handles found next.
        app.run(() -> map.mouseMoved(screen(40, 0), geom));
        drag(1, 80, 0, 80, 40, find(Spatial.class, "lineSelectionTool.end2"));
        app.waitFor("moved", () -> ed.getComponent(id, CustomMapLine.class).getEnd2().z < 100);
        assertEquals(map.viewToWorld(80, 40).z, ed.getComponent(id, CustomMapLine.class).getEnd2().z, 1e-3);
        assertEquals(100, ed.getComponent(id, CustomMapLine.class).getEnd1().x, 1e-3);

        // A click on the selected line opens its editor; deleting there goes through the server
        // and removes the component.
        click(40, 0, geom);
        CustomMapLineEditor editor = find(CustomMapLineEditor.class, null);
        app.run(() -> editor.delete());
        assertNull(ed.getComponent(id, CustomMapLine.class));
        app.waitFor("line gone", () -> map.getToolRoot().getChild("line:" + id) == null);
    }

    @Test
    void dragDrawsAnAreaSnappedToColumns() throws Exception {
        app.run(() -> map.selectAreas());
        drag(0, 10.3f, 10.7f, 60.2f, -30.1f, null);
        EntityId id = ed.findEntity(null, ProtectedArea.class);
        ProtectedArea area = ed.getComponent(id, ProtectedArea.class);
        Vec3d start = map.viewToWorld(10.3f, 10.7f);
        Vec3d end = map.viewToWorld(60.2f, -30.1f);
        // The start is upper left in view, so it has both the smaller x and the smaller z and
        // becomes min; each corner is snapped down to its whole column with floor.
        assertEquals(new Vec3d(Math.floor(start.x), 0, Math.floor(start.z)), area.getMin());
        assertEquals(new Vec3d(Math.floor(end.x), 0, Math.floor(end.z)), area.getMax());
        assertEquals(avatar, ed.getComponent(id, OwnedBy.class).getOwnerId());

        Spatial geom = find(Spatial.class, "line:" + id);
        app.run(() -> map.mouseMoved(screen(30, 0), geom));
        drag(1, 60.2f, -30.1f, 90.5f, -30.1f, find(Spatial.class, "areaSelectionTool.end2"));
        Vec3d moved = map.viewToWorld(90.5f, -30.1f);
        app.waitFor("moved", () -> ed.getComponent(id, ProtectedArea.class).getMax().x == Math.floor(moved.x));
        assertEquals(area.getMin(), ed.getComponent(id, ProtectedArea.class).getMin());

        click(30, 0, geom);
        ProtectedAreaEditor editor = find(ProtectedAreaEditor.class, null);
        app.run(() -> editor.delete());
        assertNull(ed.getComponent(id, ProtectedArea.class));
    }
}
