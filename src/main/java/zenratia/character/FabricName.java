/*
 * A value type for a fabric's name and variation. Equality and the hash both use the two fields
 * and tolerate nulls, so equal names match as map keys or in list lookups.
 */
package zenratia.character;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Names a fabric type by its name and variation, as the fabric type
 *  index knows it (FabricTypeIndex.findType).
 */
public class FabricName {

    static Logger log = LoggerFactory.getLogger(FabricName.class);

    private String name;
    private String variation;

    public String getName() {
        return name;
    }

    public String getVariation() {
        return variation;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // The exact class check means a subclass instance never equals a FabricName.
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        FabricName other = (FabricName)o;
        return Objects.equals(name, other.name) && Objects.equals(variation, other.variation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, variation);
    }

    @Override
    public String toString() {
        // Variation first, for example "Red Wool"; a null variation prints as "null Wool".
        return variation + " " + name;
    }
}
