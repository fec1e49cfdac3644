/*
 * Builds a Lemur popup window with a title, one info label and Update, Delete and Close buttons. A
 * subclass's edit calls show, which stores the tool id, the entity and two callbacks, sets the
 * text and opens the popup. Update and Delete hand the editor to the matching callback and then
 * close the popup. The type parameter is the subclass itself, so each callback gets the concrete
 * editor.
 */
package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The popup for a map tool's entity: shows a line of information about it and hands Update or
 * Delete to the callbacks the layer gave edit(). getEditing() is the id of the entity.
 */
public abstract class MapEntityEditor<E extends MapEntityEditor<E>> extends Container {

    static Logger log = LoggerFactory.getLogger(MapEntityEditor.class);

    private EntityId toolId;
    private Entity editing;
    private Consumer<E> onUpdate;
    private Consumer<E> onDelete;
    private Label info;

    protected MapEntityEditor( String title, EntityId toolId ) {
        super(new ElementId("window"));
        this.toolId = toolId;
        addChild(new Label(title, new ElementId("window.title")));
        this.info = addChild(new Label(""));
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even)));
        // CallMethodAction finds these methods by name, so renaming update, delete or close breaks
        // the buttons.
        buttons.addChild(new ActionButton(new CallMethodAction("Update", this, "update")));
        buttons.addChild(new ActionButton(new CallMethodAction("Delete", this, "delete")));
        buttons.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    /**
     * Until this runs, the entity and callbacks are null, so getEditing, update and delete rely on
     * it having been called.
     */
    protected void show( EntityId toolId, Entity entity, Consumer<E> onUpdate, Consumer<E> onDelete, String text ) {
        this.toolId = toolId;
        this.editing = entity;
        this.onUpdate = onUpdate;
        this.onDelete = onDelete;
        info.setText(text);
        GuiGlobals.getInstance().getPopupState().showPopup(this);
    }

    /**
     * Only x and z are shown, since the map is seen from above; (12.6, 3, -7.2) gives "13, -7".
     */
    static String format( Vec3d v ) {
        return String.format("%.0f, %.0f", v.x, v.z);
    }

    public Object getEditing() {
        return editing.getId();
    }

    @SuppressWarnings("unchecked")
    protected void update() {
        // The cast holds when the subclass names itself as E, as CustomMapLineEditor does.
        onUpdate.accept((E)this);
        // The popup closes only after the callback returns; if the callback throws, the popup
        // stays open.
        close();
    }

    @SuppressWarnings("unchecked")
    protected void delete() {
        onDelete.accept((E)this);
        close();
    }

    protected void close() {
        GuiGlobals.getInstance().getPopupState().closePopup(this);
    }
}
