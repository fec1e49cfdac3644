/*
 * Fills the shared map entity popup for a custom map line entity: edit reads the line's two ends
 * and passes them, as text, to the base class's show.
 */
package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;

import java.util.function.Consumer;

import zenratia.es.CustomMapLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The popup for a custom map line: shows its ends.
 */
public class CustomMapLineEditor extends MapEntityEditor<CustomMapLineEditor> {

    static Logger log = LoggerFactory.getLogger(CustomMapLineEditor.class);

    public CustomMapLineEditor( EntityId toolId ) {
        super("Map Line", toolId);
    }

    public void edit( EntityId toolId, Entity entity, Consumer<CustomMapLineEditor> onUpdate,
                      Consumer<CustomMapLineEditor> onDelete ) {
        CustomMapLine line = entity.get(CustomMapLine.class);
        // Ends at (10.4, 5, -20) and (30, 5, 40) show as "From 10, -20 to 30, 40"; the tool id
        // given here replaces the constructor's.
        show(toolId, entity, onUpdate, onDelete, "From " + format(line.getEnd1()) + " to " + format(line.getEnd2()));
    }
}
