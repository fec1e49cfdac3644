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

import java.util.function.Consumer;

import zenratia.es.ProtectedArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The popup for a protected area: shows its corners and hands Update or Delete to the callbacks
 * the layer gave edit(). getEditing() is the id of the area's entity.
 */
public class ProtectedAreaEditor extends Container {

    static Logger log = LoggerFactory.getLogger(ProtectedAreaEditor.class);

    private EntityId toolId;
    private Entity editing;
    private Consumer<ProtectedAreaEditor> onUpdate;
    private Consumer<ProtectedAreaEditor> onDelete;
    private Label info;

    public ProtectedAreaEditor( EntityId toolId ) {
        super(new ElementId("window"));
        this.toolId = toolId;
        addChild(new Label("Protected Area", new ElementId("window.title")));
        this.info = addChild(new Label(""));
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even)));
        buttons.addChild(new ActionButton(new CallMethodAction("Update", this, "update")));
        buttons.addChild(new ActionButton(new CallMethodAction("Delete", this, "delete")));
        buttons.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    public void edit( EntityId toolId, Entity entity, Consumer<ProtectedAreaEditor> onUpdate,
                      Consumer<ProtectedAreaEditor> onDelete ) {
        this.toolId = toolId;
        this.editing = entity;
        this.onUpdate = onUpdate;
        this.onDelete = onDelete;
        ProtectedArea area = entity.get(ProtectedArea.class);
        info.setText("From " + CustomMapLineEditor.format(area.getMin())
                     + " to " + CustomMapLineEditor.format(area.getMax()));
        GuiGlobals.getInstance().getPopupState().showPopup(this);
    }

    public Object getEditing() {
        return editing.getId();
    }

    protected void update() {
        onUpdate.accept(this);
        close();
    }

    protected void delete() {
        onDelete.accept(this);
        close();
    }

    protected void close() {
        GuiGlobals.getInstance().getPopupState().closePopup(this);
    }
}
