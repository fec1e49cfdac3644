/*
 * Wraps a Selector over the fabric types listed by FabricTypeIndex, so a type's id is its index in
 * that list and both getters and setters translate through it.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.Container;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;

import java.util.List;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Picks one of the fabric types of the FabricTypeIndex; the first is
 *  picked to start with.
 */
public class FabricTypeSelector extends Container {

    static Logger log = LoggerFactory.getLogger(FabricTypeSelector.class);

    private final Selector<FabricType> selector;

    public FabricTypeSelector() {
        List<FabricType> types = FabricTypeIndex.getTypes();
        selector = addChild(new Selector<>(new VersionedList<>(types)));
        // Shows as many visible items as there are types, so each type shows without scrolling.
        selector.setMaximumVisibleItems(types.size());
        if( !types.isEmpty() ) {
            selector.setSelectedItem(types.get(0));
        }
    }

    /**
     * Follows the picked type; a SwatchShapeSelector can take such a reference to repaint its
     * icons.
     */
    public VersionedReference<FabricType> createSelectedTypeRef() {
        return selector.createSelectedItemReference();
    }

    /**
     *  Returns the id of the picked type.
     */
    public int getSelectedType() {
        // indexOf gives -1 when nothing is picked.
        return FabricTypeIndex.getTypes().indexOf(selector.getSelectedItem());
    }

    public void setSelectedType( int type ) {
        // The id is a list index, so one outside 0 to the type count minus one makes List.get
        // throw.
        selector.setSelectedItem(FabricTypeIndex.getTypes().get(type));
    }
}
