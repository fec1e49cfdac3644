/*
 * Each test points a WorldLibrary at a fresh temporary folder, creates a world, closes it, and
 * then reopens it from disk through a new library or WorldManager.loadWorld, so what is checked is
 * what was written. Every WorldManager is closed before the same world is loaded again. The
 * try/finally blocks keep that true when an assert fails.
 */
package zenratia.world;

import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.mworld.SedectileId;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.GameConstants;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  A world persists in its folder of the library: info, preview, entities and
 *  sedectiles.
 */
public class WorldLibraryTest {

    @TempDir
    File root;

    @Test
    public void worldsAndTheirEntitiesPersist() throws Exception {
        WorldLibrary library = new WorldLibrary(root);
        // The arguments are the world name, fractal and seed, and the spawn point is already set
        // on return.
        WorldInfo info = library.createWorldInfo("Home", WorldFractalFactory.CONTINENTS, 99);
        WorldManager world = WorldManager.createWorld(info);
        assertNotNull(info.getSpawnPoint());
        EntityId player = world.getEntityData().createEntity();
        world.getEntityData().setComponents(player, new Name("player@home"));
        // The world is closed before the same root is opened again below.
        world.close();

        // A second world of the same name gets a folder of its own
        WorldInfo second = library.createWorldInfo("Home", WorldFractalFactory.ISLANDS, 100);
        assertNotEquals(info.getDirectory(), second.getDirectory());

        WorldLibrary reopened = new WorldLibrary(root);
        // refreshList rescans the root, and the second world counts even though only its info was
        // created.
        reopened.refreshList();
        assertEquals(2, reopened.getWorlds().size());
        WorldInfo loaded = reopened.loadWorldInfo(info.getDirectory());
        assertEquals("Home", loaded.getName());
        assertEquals(WorldFractalFactory.CONTINENTS, loaded.getFractalName());
        assertEquals(99, loaded.getSeed());
        assertEquals(info.getCreatedDate(), loaded.getCreatedDate());
        assertEquals(info.getSpawnPoint(), loaded.getSpawnPoint());
        // The database versions saved with the world equal the current constants.
        assertEquals(GameConstants.WORLD_DB_VERSIONS, loaded.getWorldDbVersions());

        WorldManager again = WorldManager.loadWorld(loaded);
        try {
            EntityId found = again.findNamedEntity("player@home");
            assertEquals(player, found);
            assertEquals("player@home", again.getName(found));
            // An unknown name gives null rather than an exception.
            assertNull(again.findNamedEntity("nobody"));
        } finally {
            again.close();
        }
    }

    @Test
    public void previewComesFromItsFileElseIsRenderedWithoutStoring() throws Exception {
        WorldLibrary library = new WorldLibrary(root);
        WorldInfo info = library.createWorldInfo("Map", WorldFractalFactory.CONTINENTS, 5);
        WorldManager.createWorld(info).close();
        File file = info.getFile(GameConstants.MAP_PREVIEW_IMAGE);
        // Creating the world writes its preview image file.
        assertTrue(file.exists());

        BufferedImage stored = library.loadWorldInfo(info.getDirectory()).getPreview();
        assertEquals(GameConstants.MAP_PREVIEW_SIZE, stored.getWidth());

        assertTrue(file.delete());
        WorldInfo missing = library.loadWorldInfo(info.getDirectory());
        BufferedImage rendered = missing.getPreview();
        assertNotNull(rendered);
        // With the file gone, getPreview renders the map again but does not write the file.
        assertFalse(file.exists());
        // The first 384 by 384 pixels of the rendered and stored previews must match, so the same
        // seed and fractal give the same image.
        assertArrayEquals(stored.getRGB(0, 0, 384, 384, null, 0, 384), rendered.getRGB(0, 0, 384, 384, null, 0, 384));

        // This call writes the rendered preview back to its file.
        WorldManager.resetWorldPreviewImage(missing, rendered);
        assertTrue(file.exists());
    }

    @Test
    public void sedectilesAreGeneratedOnceAndReadBack() throws Exception {
        WorldLibrary library = new WorldLibrary(root);
        WorldInfo info = library.createWorldInfo("Sedectiles", WorldFractalFactory.CONTINENTS, 8);
        WorldManager world = WorldManager.createWorld(info);
        SedectileId id = SedectileId.fromWorld(info.getSpawnPoint());
        WorldManager.Sedectile sedectile;
        try {
            // With false the sedectile is not generated, so nothing exists yet; with true it is
            // generated, written to its file, and then returned by the one-argument getter as the
            // same object.
            assertNull(world.getSedectileManager().getSedectile(id, false));
            sedectile = world.getSedectileManager().getSedectile(id, true);
            assertSame(sedectile, world.getSedectileManager().getSedectile(id));
            assertTrue(world.getSedectileManager().getFile(id).exists());
        } finally {
            world.close();
        }
        WorldManager reloaded = WorldManager.loadWorld(library.loadWorldInfo(info.getDirectory()));
        try {
            WorldManager.Sedectile read = reloaded.getSedectileManager().getSedectile(id, false);
            assertNotNull(read);
            // Strides of 17 and 13 check a spread of samples rather than every one.
            for( int i = 0; i < WorldManager.Sedectile.SAMPLES; i += 17 ) {
                for( int j = 0; j < WorldManager.Sedectile.SAMPLES; j += 13 ) {
                    assertEquals(sedectile.getHeight(i, j), read.getHeight(i, j));
                    assertEquals(sedectile.getBiome(i, j), read.getBiome(i, j));
                }
            }
        } finally {
            reloaded.close();
        }
    }
}
