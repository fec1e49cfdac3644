package zenratia.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A parsed shape name: an optional type, the name and the add-ons that
 *  decorate it (skin color, fabric, accessories, effects...), each a shape
 *  name itself.  The string form is
 *  <pre>
 *  [type:]name[[addOn,addOn...]]
 *  </pre>
 *  for example "fab:12[acc:13]" or
 *  "Models/Characters/human-male/human-male[sc:ff336699,fab:0]".  A name
 *  without "type:" has a null type; such names are usually asset paths.
 *  toString() gives the whole string form back; getFullName() gives it
 *  without the add-ons.
 */
public class ShapeName {

    static Logger log = LoggerFactory.getLogger(ShapeName.class);

    private final String type;
    private final String name;
    private final List<ShapeName> addOns;

    public ShapeName( String type, String name ) {
        this(type, name, new ArrayList<>());
    }

    public ShapeName( String type, String name, List<ShapeName> addOns ) {
        this.type = type;
        this.name = name;
        this.addOns = addOns;
    }

    public static ShapeName parse( String s ) {
        List<ShapeName> addOns = new ArrayList<>();
        String main = s;
        int open = s.indexOf('[');
        if( open >= 0 && s.endsWith("]") ) {
            main = s.substring(0, open);
            // Split the add-ons on the commas outside of nested brackets
            int depth = 0;
            int start = open + 1;
            int end = s.length() - 1;
            for( int i = start; i < end; i++ ) {
                char c = s.charAt(i);
                if( c == '[' ) {
                    depth++;
                } else if( c == ']' ) {
                    depth--;
                } else if( c == ',' && depth == 0 ) {
                    addOns.add(parse(s.substring(start, i)));
                    start = i + 1;
                }
            }
            if( start < end ) {
                addOns.add(parse(s.substring(start, end)));
            }
        }
        int split = main.indexOf(':');
        if( split < 0 ) {
            return new ShapeName(null, main, addOns);
        }
        return new ShapeName(main.substring(0, split), main.substring(split + 1), addOns);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     *  Returns "type:name", or just the name when there is no type.  Add-ons
     *  are left out.
     */
    public String getFullName() {
        return type == null ? name : type + ":" + name;
    }

    /**
     *  Returns the add-ons; the list may be changed.
     */
    public List<ShapeName> getAddOns() {
        return addOns;
    }

    /**
     *  Returns the first add-on of the type, or null.
     */
    public ShapeName findAddOnType( String type ) {
        for( ShapeName addOn : addOns ) {
            if( Objects.equals(type, addOn.getType()) ) {
                return addOn;
            }
        }
        return null;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ShapeName other = (ShapeName)o;
        return Objects.equals(type, other.type)
                && Objects.equals(name, other.name)
                && Objects.equals(addOns, other.addOns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, addOns);
    }

    /**
     *  Returns the whole string form that parse() reads.
     */
    @Override
    public String toString() {
        if( addOns.isEmpty() ) {
            return getFullName();
        }
        StringBuilder sb = new StringBuilder(getFullName());
        sb.append('[');
        for( int i = 0; i < addOns.size(); i++ ) {
            if( i > 0 ) {
                sb.append(',');
            }
            sb.append(addOns.get(i));
        }
        sb.append(']');
        return sb.toString();
    }
}
