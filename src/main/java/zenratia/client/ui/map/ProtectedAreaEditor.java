/*
 * Builds the map popup for a protected-area entity: edit reads the entity's ProtectedArea
 * component and hands the inherited show a caption made from its min and max corners, with the
 * update and delete callbacks.
 */
package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;

import java.util.function.Consumer;

import zenratia.es.ProtectedArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The popup for a protected area: shows its corners.
 */
public class ProtectedAreaEditor extends MapEntityEditor<ProtectedAreaEditor> {

    static Logger log = LoggerFactory.getLogger(ProtectedAreaEditor.class);

    public ProtectedAreaEditor( EntityId toolId ) {
        super("Protected Area", toolId);
    }

    public void edit( EntityId toolId, Entity entity, Consumer<ProtectedAreaEditor> onUpdate,
                      Consumer<ProtectedAreaEditor> onDelete ) {
        ProtectedArea area = entity.get(ProtectedArea.class);
        // The caption reads "From <min> to <max>", each corner rendered by the inherited format.
        show(toolId, entity, onUpdate, onDelete, "From " + format(area.getMin()) + " to " + format(area.getMax()));
    }
}
