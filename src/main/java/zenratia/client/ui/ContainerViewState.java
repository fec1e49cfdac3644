package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.net.DataSession;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The inventory: the avatar's items (the entities it owns that have a
 *  shape and a volume) laid out in a grid of slots, each as an ItemView
 *  taking its own number of slots.
 */
public class ContainerViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ContainerViewState.class);

    /**
     *  Icon units per slot, as ItemView sizes them.
     */
    private static final int CELL_SIZE = 5;
    private static final float SLOT_PIXELS = 24;
    private static final int MIN_COLUMNS = 10;

    private GameSessionState session;
    private GeometryFactory iconFactory;
    private EntitySet items;
    private Container window;
    private Panel grid;
    private Node itemRoot = new Node("items");
    private List<ItemView> views = new ArrayList<>();

    public ContainerViewState() {
        setEnabled(false);
    }

    public DataSession getDataSession() {
        return session.getDataSession();
    }

    public EntityData getEntityData() {
        return session.getEntityData();
    }

    public GameSession getGameSession() {
        return session.getGameSession();
    }

    /**
     *  Makes item models with GUI copies of the block materials.
     */
    public GeometryFactory getGeomFactory() {
        if( iconFactory == null ) {
            Map<String, Material> icons = new HashMap<>();
            for( Map.Entry<String, Material> e : session.getBlockMaterials().entrySet() ) {
                icons.put(e.getKey(), ZenratiaGeometryFactory.toGuiMaterial(e.getValue()));
            }
            iconFactory = new ZenratiaGeometryFactory(true, icons);
        }
        return iconFactory;
    }

    /**
     *  Returns the axes (0 = x, 1 = y, 2 = z) from the largest to the
     *  smallest size.  Equal sizes keep x before y before z.
     */
    public int[] sortAxes( Vec3d size ) {
        Integer[] axes = { 0, 1, 2 };
        Arrays.sort(axes, (a, b) -> Double.compare(size.get(b), size.get(a)));
        return new int[] { axes[0], axes[1], axes[2] };
    }

    /**
     *  The item views now shown.
     */
    public List<ItemView> getItemViews() {
        return views;
    }

    /**
     *  Makes views for the items and places each at the first free spot,
     *  row by row, of a grid at least as wide as the widest item.
     */
    protected void resetItems() {
        itemRoot.detachAllChildren();
        views.clear();
        for( Entity e : items ) {
            try {
                views.add(new ItemView(this, e));
            } catch( RuntimeException ex ) {
                log.error("Error creating view for:" + e, ex);
            }
        }
        // Each item gets a border of half a slot, room for models a little larger than their slots
        int columns = MIN_COLUMNS;
        for( ItemView view : views ) {
            columns = Math.max(columns, view.getItemType().getXSlots() + 1);
        }
        List<boolean[]> used = new ArrayList<>();
        for( ItemView view : views ) {
            int w = view.getItemType().getXSlots() + 1;
            int h = view.getItemType().getYSlots() + 1;
            int row = 0;
            int col = 0;
            search:
            for( row = 0; ; row++ ) {
                for( col = 0; col + w <= columns; col++ ) {
                    if( isFree(used, columns, row, col, w, h) ) {
                        break search;
                    }
                }
            }
            for( int y = row; y < row + h; y++ ) {
                for( int x = col; x < col + w; x++ ) {
                    used.get(y)[x] = true;
                }
            }
            // A container's model sinks below its icon's surface: stand it on the grid
            float sink = -Math.min(0, SpatialComponent.getBounds(view).getMin(null).z);
            view.setLocalTranslation((col + 0.5f) * CELL_SIZE, -(row + 0.5f) * CELL_SIZE, sink);
            itemRoot.attachChild(view);
        }
        int rows = Math.max(1, used.size());
        grid.setPreferredSize(new Vector3f(columns * SLOT_PIXELS, rows * SLOT_PIXELS, 0));
    }

    private boolean isFree( List<boolean[]> used, int columns, int row, int col, int w, int h ) {
        while( used.size() < row + h ) {
            used.add(new boolean[columns]);
        }
        for( int y = row; y < row + h; y++ ) {
            for( int x = col; x < col + w; x++ ) {
                if( used.get(y)[x] ) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void initialize( Application app ) {
        session = getState(GameSessionState.class, true);
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Inventory", new ElementId("window.title")));
        grid = window.addChild(new Panel());
        grid.setBackground(null);
        itemRoot.setLocalScale(SLOT_PIXELS / CELL_SIZE);
        itemRoot.setLocalTranslation(0, 0, 1);
        window.setQueueBucket(RenderQueue.Bucket.Transparent);
        grid.attachChild(itemRoot);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        items = getEntityData().getEntities(OwnedBy.filter(getGameSession().getAvatar()),
                                            OwnedBy.class, ShapeInfo.class, ObjectVolume.class);
        resetItems();
        getState(UserPromptState.class, true).setPrompt("Your items.  Click outside to return to the game.");

        // The 3D GUI's z = 0 plane matches the flat GUI's pixels
        getState(GuiState.class, true).center(window);
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
    }

    @Override
    public void update( float tpf ) {
        if( items.applyChanges() ) {
            resetItems();
        }
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        items.release();
        items = null;
        itemRoot.detachAllChildren();
        views.clear();
    }
}
