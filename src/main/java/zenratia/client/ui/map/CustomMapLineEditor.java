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

import zenratia.es.CustomMapLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The popup for a custom map line: shows its ends and hands Update or Delete to the callbacks the
 * layer gave edit(). getEditing() is the id of the line's entity.
 */
public class CustomMapLineEditor extends Container {

    static Logger log = LoggerFactory.getLogger(CustomMapLineEditor.class);

    private EntityId toolId;
    private Entity editing;
    private Consumer<CustomMapLineEditor> onUpdate;
    private Consumer<CustomMapLineEditor> onDelete;
    private Label info;

    public CustomMapLineEditor( EntityId toolId ) {
        super(new ElementId("window"));
        this.toolId = toolId;
        addChild(new Label("Map Line", new ElementId("window.title")));
        this.info = addChild(new Label(""));
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even)));
        buttons.addChild(new ActionButton(new CallMethodAction("Update", this, "update")));
        buttons.addChild(new ActionButton(new CallMethodAction("Delete", this, "delete")));
        buttons.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    public void edit( EntityId toolId, Entity entity, Consumer<CustomMapLineEditor> onUpdate,
                      Consumer<CustomMapLineEditor> onDelete ) {
        this.toolId = toolId;
        this.editing = entity;
        this.onUpdate = onUpdate;
        this.onDelete = onDelete;
        CustomMapLine line = entity.get(CustomMapLine.class);
        info.setText("From " + format(line.getEnd1()) + " to " + format(line.getEnd2()));
        GuiGlobals.getInstance().getPopupState().showPopup(this);
    }

    static String format( Vec3d v ) {
        return String.format("%.0f, %.0f", v.x, v.z);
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
