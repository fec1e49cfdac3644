/*
 * Pins down ShapeName's text form: an optional type before the colon, the name, and a bracketed,
 * comma-separated list of add-ons that may nest. getFullName() leaves the add-ons out while
 * toString() keeps them, and parsing toString() gives back an equal name.
 */
package zenratia.shape;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ShapeNameTest {

    @Test
    public void typeAndName() {
        ShapeName name = ShapeName.parse("fab:12");
        assertEquals("fab", name.getType());
        assertEquals("12", name.getName());
        assertEquals("fab:12", name.getFullName());
        assertTrue(name.getAddOns().isEmpty());
    }

    @Test
    public void nameWithoutType() {
        ShapeName name = ShapeName.parse("Models/Characters/human-male/human-male");
        assertNull(name.getType());
        assertEquals("Models/Characters/human-male/human-male", name.getName());
        assertEquals("Models/Characters/human-male/human-male", name.getFullName());
    }

    @Test
    public void addOnsAreParsedAndLeftOutOfTheFullName() {
        String s = "Models/Characters/human-male/human-male[sc:ff336699,fab:0,fx:2]";
        ShapeName name = ShapeName.parse(s);
        assertEquals("Models/Characters/human-male/human-male", name.getFullName());
        assertEquals(3, name.getAddOns().size());
        // Equality is by value: a ShapeName built from the same type and name equals the parsed
        // add-on.
        assertEquals(new ShapeName("sc", "ff336699"), name.findAddOnType("sc"));
        assertEquals("0", name.findAddOnType("fab").getName());
        assertNull(name.findAddOnType("acc"));
        assertEquals(s, name.toString());
        assertEquals(name, ShapeName.parse(name.toString()));
    }

    @Test
    public void nestedAddOns() {
        ShapeName name = ShapeName.parse("a:b[c:d[e:f,g:h],i:j]");
        // Only the top-level add-ons count here; e:f and g:h belong to c:d.
        assertEquals(2, name.getAddOns().size());
        ShapeName cd = name.findAddOnType("c");
        assertEquals("d", cd.getName());
        assertEquals(2, cd.getAddOns().size());
        assertEquals("j", name.findAddOnType("i").getName());
        assertEquals("a:b[c:d[e:f,g:h],i:j]", name.toString());
    }

    @Test
    public void replacingAnAddOn() {
        ShapeName name = ShapeName.parse("Models/x/x[fab:1,sc:ff000000]");
        ShapeName before = ShapeName.parse(name.toString());
        // getAddOns() is the live list: editing it changes toString() and equality, and the new
        // add-on goes to the end while the full name stays the same.
        name.getAddOns().remove(name.findAddOnType("fab"));
        name.getAddOns().add(new ShapeName("fab", "2"));
        assertEquals("Models/x/x[sc:ff000000,fab:2]", name.toString());
        assertNotEquals(before, name);
        assertEquals(before.getFullName(), name.getFullName());
    }

    @Test
    public void oldFileStyleIdsParse() {
        // With no colon the whole text is the name, with no type.
        ShapeName name = ShapeName.parse("f_12.ca");
        assertNull(name.getType());
        assertEquals("f_12.ca", name.getName());
    }
}
