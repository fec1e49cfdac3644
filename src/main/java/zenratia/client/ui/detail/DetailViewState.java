/*
 * While enabled, keeps an entity set of the items owned by the session's avatar that have OwnedBy,
 * ShapeInfo and ObjectVolume components, and shows one row per item in a window under the
 * perspective GUI root. onEnable opens the set and builds the rows, update rebuilds them whenever
 * the set reports a change, and onDisable detaches the window and releases the set. resetRows
 * reads both the set and the rows container, so it works only between onEnable and onDisable,
 * after initialize has built the window.
 */
package zenratia.client.ui.detail;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.renderer.queue.RenderQueue;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.ItemView;
import zenratia.client.ui.SpatialComponent;
import zenratia.client.ui.UserPromptState;
import zenratia.es.ContainerVolume;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The detail view of the avatar's items: one row per item with its model,
 *  its name, its size and, for a container, the size it holds.
 */
public class DetailViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(DetailViewState.class);

    private EntitySet items;
    private Container window;
    private Container rows;

    public DetailViewState() {
        // Starting disabled means the entity set is opened only once the view is shown.
        setEnabled(false);
    }

    /**
     * %.0f rounds each axis, so a size of (0.5, 0.254, 1.2) gives "50 x 25 x 120 cm".
     */
    protected static String format( Vec3d size ) {
        // Sizes are in meters, shown in centimeters
        return String.format("%.0f x %.0f x %.0f cm", size.x * 100, size.y * 100, size.z * 100);
    }

    protected void resetRows() {
        // The rows are rebuilt from nothing on every call, so the old ones must go first or items
        // would appear twice.
        rows.clearChildren();
        ContainerViewState views = getState(ContainerViewState.class, true);
        // ContainerVolume is not one of the set's component types, so it is looked up straight
        // from the entity data, and a change to it alone does not make applyChanges report a
        // change.
        EntityData ed = views.getEntityData();
        for( Entity e : items ) {
            String text = format(e.get(ObjectVolume.class).getSize());
            ContainerVolume inner = ed.getComponent(e.getId(), ContainerVolume.class);
            if( inner != null ) {
                text += ", holds " + format(inner.getSize());
            }
            // The row gets its size text before the model is built, so if building the view fails
            // the row still shows the sizes, just without a name or icon.
            Label row = rows.addChild(new Label(text));
            try {
                ItemView view = new ItemView(views, e);
                view.setLocalScale(4);
                row.setText(view.getModel().getUserData("objectName") + ": " + text);
                SpatialComponent icon = new SpatialComponent(view);
                icon.setMargin(5, 5, 0);
                icon.setMaxSize(48, 48, 48);
                icon.setHAlignment(HAlignment.Left);
                row.setIcon(icon);
            } catch( RuntimeException ex ) {
                // The failure is logged and the loop goes on, so one bad item does not stop the
                // other rows.
                log.error("Error creating view for:" + e, ex);
            }
        }
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.setQueueBucket(RenderQueue.Bucket.Transparent);
        window.addChild(new Label("Item Details", new ElementId("window.title")));
        rows = window.addChild(new Container());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GameSessionState session = getState(GameSessionState.class, true);
        items = session.getEntityData().getEntities(OwnedBy.filter(session.getGameSession().getAvatar()),
                                                    OwnedBy.class, ShapeInfo.class, ObjectVolume.class);
        resetRows();
        getState(UserPromptState.class, true).setPrompt("Your items in detail.  Click outside to return to the game.");

        // The 3D GUI's z = 0 plane matches the flat GUI's pixels
        getState(GuiState.class, true).center(window);
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
    }

    @Override
    public void update( float tpf ) {
        // Any added, removed or changed item in the set rebuilds the whole list instead of
        // patching single rows.
        if( items.applyChanges() ) {
            resetRows();
        }
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        // Releasing the set stops it from tracking entities until the next onEnable opens a new
        // one.
        items.release();
        items = null;
    }
}
