/*
 * Checks how FractalWorld builds leaves from a continents fractal seeded with 42. Cells are solid
 * exactly at or below the floored ground height, ice excepted. Empty cells get direct sun, the
 * layer five below the surface is rock, the spawn stands on grass, and leaves are kept once built.
 * Sea columns hold water in the fluid data up to one below sea level.
 */
package standin.server;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The leaf generation rules of the world the server keeps.
 */
public class FractalWorldTest {

    WorldFractal fractal = WorldFractalFactory.create(new WorldInfo("Rules", WorldFractalFactory.CONTINENTS, 42));
    FractalWorld world = new FractalWorld(fractal);
    /**
     * Cells store an index into this list; the tests treat 0 as empty and compare other types by
     * name.
     */
    List<String> types = Arrays.asList(ZenratiaGeometryFactory.getBlockTypes());

    @Test
    void solidAtAndBelowTheGroundOpenAboveWithSunAndKept() {
        Vec3d spawn = WorldUtils.findSpawn(fractal);
        // The spawn's leaf and the one below it hold the ground
        for( LeafId id : new LeafId[] { LeafId.fromWorld(spawn), LeafId.fromWorld(spawn.add(0, -32, 0)) } ) {
            LeafData leaf = world.getLeaf(id);
            Vec3i origin = id.getWorld(null);
            for( int x = 0; x < 32; x++ ) {
                for( int z = 0; z < 32; z++ ) {
                    // The height is sampled at the cell's center, hence the +0.5.
                    double h = fractal.getHeight(origin.x + x + 0.5, origin.z + z + 0.5);
                    for( int y = 0; y < 32; y++ ) {
                        int cell = leaf.getRawCells().getCell(x, y, z);
                        // The solid and light rules are not checked for ice cells.
                        if( cell == types.indexOf("ice") ) {
                            continue;
                        }
                        // Example: h = 70.4 floors to 70, so world y 70 must be solid and y 71
                        // empty.
                        assertEquals(origin.y + y <= Math.floor(h), cell != 0, "cell:" + x + ", " + y + ", " + z + " h:" + h);
                        // Empty cells get DIRECT_SUN light and solid cells get 0.
                        assertEquals(cell == 0 ? LightUtils.DIRECT_SUN : 0, world.getLight(id).getCell(x, y, z));
                        if( cell != 0 && origin.y + y == (int)Math.floor(h) - 5 ) {
                            assertEquals("rock", types.get(cell));
                        }
                    }
                }
            }
            // Asking for the same id again returns the same instance.
            assertSame(leaf, world.getLeaf(id));
        }
        // The spawn stands on grass
        LeafId ground = LeafId.fromWorld(spawn.add(0, -1, 0));
        // Local cell coordinates are the floored position below the spawn minus its leaf's origin.
        Vec3i local = spawn.add(0, -1, 0).floor().subtract(ground.getWorld(null));
        assertEquals("grass", types.get(world.getLeaf(ground).getRawCells().getCell(local.x, local.y, local.z)));
    }

    @Test
    void waterFillsTheSeaAndTheSkyIsEmpty() {
        // This leaf is expected to hold no blocks and no fluid.
        assertTrue(world.getLeaf(new LeafId(0, 20, 0)).isEmpty());
        assertTrue(world.getFluid(new LeafId(0, 20, 0)).isEmpty());
        // Somewhere deep under the sea: water above the bed, up to the sea level
        for( int x = 0; x < 100000; x += 512 ) {
            double h = fractal.getHeight(x + 0.5, 0.5);
            if( h < WorldFractal.SEA_LEVEL - 10 && fractal.getBiome(x + 0.5, 0.5, h) == WorldFractal.Biome.Sea ) {
                LeafId id = LeafId.fromWorld(x, (int)WorldFractal.SEA_LEVEL - 1, 0);
                // The local y, inside its leaf, of the cell just below sea level.
                int y = (int)WorldFractal.SEA_LEVEL - 1 - id.getWorld(null).y;
                assertEquals("water", types.get(world.getFluid(id).getRawCells().getCell(0, y, 0)));
                // Water lives only in the fluid data; the same cell of the block data stays 0.
                assertEquals(0, world.getLeaf(id).getRawCells().getCell(0, y, 0));
                assertEquals(0, world.getFluid(LeafId.fromWorld(x, (int)WorldFractal.SEA_LEVEL, 0)).getRawCells()
                                     .getCell(0, (int)WorldFractal.SEA_LEVEL - LeafId.fromWorld(x, 64, 0).getWorld(null).y, 0));
                return;
            }
        }
        // Reached only if no deep enough sea turns up in the range scanned.
        fail("No sea found");
    }
}
