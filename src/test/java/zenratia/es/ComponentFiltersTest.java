/*
 * Fills an in-memory DefaultEntityData with a shirt that points at the player in every component
 * and a hat that points only at itself. It then checks that each filter finds just the matching
 * entity.
 */
package zenratia.es;

import java.util.Set;

import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.base.DefaultEntityData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filters the callers build from these components' field names.
 */
public class ComponentFiltersTest {

    @Test
    public void filtersFindTheirEntities() {
        DefaultEntityData ed = new DefaultEntityData();
        EntityId player = ed.createEntity();
        EntityId shirt = ed.createEntity();
        EntityId hat = ed.createEntity();
        ed.setComponents(shirt, new ClothingInfo(player, "Shirt"), new WornBy(player),
                         ObjectTypeInfo.create("Clothing", ed), new OwnedBy(player));
        ed.setComponents(hat, new ClothingInfo(hat, "Hat"), new WornBy(hat),
                         ObjectTypeInfo.create("Hat", ed), new OwnedBy(hat));

        // The field is named by string, so renaming ClothingInfo's parent field breaks this filter
        // without a compile error.
        assertEquals(Set.of(shirt), ed.findEntities(Filters.fieldEquals(ClothingInfo.class, "parent", player),
                                                    ClothingInfo.class));
        assertEquals(Set.of(shirt), ed.findEntities(WornBy.filter(player), WornBy.class));
        assertEquals(Set.of(shirt), ed.findEntities(OwnedBy.filter(player), OwnedBy.class));
        assertEquals(Set.of(hat), ed.findEntities(ObjectTypeInfo.typeFilter("Hat", ed), ObjectTypeInfo.class));
        // A type name that no entity used yields an empty set.
        assertEquals(Set.of(), ed.findEntities(ObjectTypeInfo.typeFilter("Unknown", ed), ObjectTypeInfo.class));
    }
}
