/*
 * Checks the race, body config, clothing template and name set data files, through the indexes
 * built from them. The index create methods take a function from resource path to text, so FILES
 * reads from the classpath while a test can also pass inline JSON. The fabric type index is
 * initialized before the clothing templates are checked against it.
 */
package zenratia.character;

import com.simsilica.namegen.Cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.io.FabricTypeData;
import zenratia.world.name.NameGeneratorCache;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the lobby's pages rest on, checked on the data files that ship with the game.
 */
public class CharacterDataTest {

    static final Function<String, String> FILES = CharacterDataTest::read;

    public static String read( String path ) {
        // The class loader resolves the path from the classpath root, so paths carry no leading
        // slash.
        try( InputStream in = CharacterDataTest.class.getClassLoader().getResourceAsStream(path) ) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void racesAndBodyConfigs() {
        // Passing true leaves out npc races, as the inline JSON case below shows.
        RaceTypeIndex races = RaceTypeIndex.create(FILES, true);
        assertEquals("Female", races.getRace("elf-female").getSubtype());
        assertNull(races.getRace("nobody"));
        BodyConfigIndex bodies = BodyConfigIndex.create(FILES);
        for( RaceType race : races.getRaces() ) {
            // Every listed race must have a body config with a skin color.
            assertNotNull(bodies.getFirst(race.getName()).getSkinColor(), race.getName());
        }
        assertNull(bodies.getFirst("nobody"));

        // The lambda ignores its path and returns this JSON for every request; race "b" is an npc,
        // so it is present only when the flag is false.
        String json = "[{name:'a',subtype:'Male'},{name:'b',subtype:'Male',npc:true}]";
        assertNull(RaceTypeIndex.create(id -> json, true).getRace("b"));
        assertNotNull(RaceTypeIndex.create(id -> json, false).getRace("b"));
    }

    @Test
    public void templates() {
        // findType below looks fabrics up in this index, so it must be initialized first.
        FabricTypeIndex.initialize(new FabricTypeData(read("Data/fabric-types.json")));
        ClothingTemplateIndex index = ClothingTemplateIndex.create(FILES);
        index.expand();
        // The defaults the appearance page wears and the lookup by design name
        assertEquals("Shirt", index.getTemplate("Burlap Shirt").getName());
        assertNotNull(index.getTemplate("Burlap Shorts"));
        assertNull(index.getTemplate("nothing"));
        for( ClothingTemplate t : index.getTemplates() ) {
            for( FabricOption option : t.getOptions() ) {
                // An untouched option selects its own target, so every choice must resolve
                assertTrue(option.getFabrics().contains(option.getTargetFabric()), t + ":" + option.getName());
                for( FabricName f : option.getFabrics() ) {
                    assertNotEquals(-1, FabricTypeIndex.findType(f.getName(), f.getVariation()), f.toString());
                }
            }
        }
        int natural = FabricTypeIndex.findType("Burlap", "Natural");
        // The template's first cell must be the natural burlap fabric type packed by
        // FabricUtils.toCell with 0.
        assertEquals(FabricUtils.toCell(0, natural), index.getTemplate("Burlap Shirt").createCells().getCell(0, 0, 0));

        List<ClothingTemplate> sorted = new ArrayList<>(index.getTemplates());
        // With the templates' natural ordering, these two come first by info name.
        Collections.sort(sorted);
        assertEquals("Burlap Shirt", sorted.get(0).getInfoName());
        assertEquals("Burlap Shorts", sorted.get(1).getInfoName());
    }

    @Test
    public void randomNames() {
        for( String set : new String[] { "/people/all-male.nameset", "/people/all-female.nameset" } ) {
            // The fixed seed makes the word repeatable, and generateWord keeps drawing words until
            // one is 3 to 8 letters long.
            String name = Cluster.toWords(NameGeneratorCache.getGenerator(set).generateWord(3, 8, new Random(1)));
            assertTrue(name.length() >= 3 && name.length() <= 8, name);
            assertTrue(Character.isUpperCase(name.charAt(0)), name);
        }
    }
}
