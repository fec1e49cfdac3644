package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class CustomMapLineEditor extends com.simsilica.lemur.Container {

    static Logger log = LoggerFactory.getLogger(CustomMapLineEditor.class);

    public CustomMapLineEditor(EntityId arg0) {
    }

    public void edit(EntityId arg0, Entity arg1, Consumer<CustomMapLineEditor> arg2, Consumer<CustomMapLineEditor> arg3) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Object getEditing() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
