/*
 * Builds a fractal for each factory type and seed, renders it through WorldUtils and checks four
 * things. The map depends only on the seed, and the spawn stands on land. Map pixels equal the
 * per-point map colour apart from a distinct spawn mark, and the desert, cold desert and snow
 * biomes get three different colours. The preview bytes carry the same image in ARGB order.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The fractal's spawn and map rules.
 */
public class WorldMapTest {

    /**
     * Pixels per image side; with RANGE world units per side each pixel spans 32768 / 96 ≈ 341.3
     * units.
     */
    static final int SIZE = 96;
    static final double RANGE = 32768;

    static WorldFractal fractal( String type, long seed ) {
        return WorldFractalFactory.create(new WorldInfo("", type, seed));
    }

    static BufferedImage map( WorldFractal fractal, Vec3d center ) {
        // Centres the square on center: its low x and z corner lies half a range below it.
        return WorldUtils.createMapImage(fractal, center, SIZE, center.x - RANGE * 0.5, center.z - RANGE * 0.5, RANGE);
    }

    static int[] pixels( BufferedImage image ) {
        // Row-major ARGB ints, width * height of them, since the scan size is the image width.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void twoSeedsGiveTwoMapsAndOneSeedOneMap() {
        Vec3d origin = new Vec3d();
        for( String type : WorldFractalFactory.getFractalTypes() ) {
            int[] a = pixels(map(fractal(type, 1), origin));
            int[] b = pixels(map(fractal(type, 2), origin));
            int[] again = pixels(map(fractal(type, 1), origin));
            // For every type, seeds 1 and 2 must differ, and a second render of seed 1 must match
            // the first pixel for pixel.
            assertFalse(Arrays.equals(a, b), type);
            assertArrayEquals(a, again, type);
        }
    }

    @Test
    public void spawnIsOnLand() {
        for( String type : WorldFractalFactory.getFractalTypes() ) {
            // Covers zero, a negative seed and Long.MAX_VALUE as well as ordinary values.
            for( long seed : new long[] { 0, 1, 2, 42, -7, 123456789L, Long.MAX_VALUE } ) {
                WorldFractal f = fractal(type, seed);
                Vec3d spawn = WorldUtils.findSpawn(f);
                // The spawn's y must be one above the floored ground, e.g. ground 12.7 gives y 13.
                double ground = f.getHeight(spawn.x, spawn.z);
                assertTrue(ground > WorldFractal.SEA_LEVEL, type + " " + seed + " spawn:" + spawn);
                assertEquals(WorldFractal.Biome.Land, f.getBiome(spawn.x, spawn.z), type + " " + seed);
                // Standing on the ground
                assertEquals(Math.floor(ground) + 1, spawn.y);
            }
        }
    }

    @Test
    public void mapColoursTheBiomesAndMarksTheSpawn() {
        WorldFractal f = fractal(WorldFractalFactory.CONTINENTS, 2);
        Vec3d spawn = WorldUtils.findSpawn(f);
        BufferedImage image = map(f, spawn);
        assertEquals(SIZE, image.getWidth());
        assertEquals(SIZE, image.getHeight());

        // The spawn is in the middle and marked in its own colour
        int mark = image.getRGB(SIZE / 2, SIZE / 2);
        assertNotEquals(WorldUtils.getMapColor(f, spawn.x, spawn.z), mark);
        // The top byte is alpha, so the mark must be fully opaque.
        assertEquals(0xff, mark >>> 24);

        // Every pixel away from the mark is the map colour of its point; the
        // first row is the +z edge
        double step = RANGE / SIZE;
        double x0 = spawn.x - RANGE * 0.5;
        double z0 = spawn.z - RANGE * 0.5;
        Set<WorldFractal.Biome> seen = EnumSet.noneOf(WorldFractal.Biome.class);
        for( int row = 0; row < SIZE; row += 5 ) {
            for( int col = 0; col < SIZE; col += 5 ) {
                // Skips a 15 by 15 pixel window around the centre, where the mark may cover the
                // map colour.
                if( Math.abs(row - SIZE / 2) < 8 && Math.abs(col - SIZE / 2) < 8 ) {
                    continue;
                }
                // Samples the pixel centre, e.g. col 0 gives x0 + 170.7.
                double x = x0 + (col + 0.5) * step;
                // Row is flipped, so row 0 gives z0 + 32768 - 170.7.
                double z = z0 + RANGE - (row + 0.5) * step;
                assertEquals(WorldUtils.getMapColor(f, x, z), image.getRGB(col, row));
                seen.add(f.getBiome(x, z));
            }
        }
        // The sampled grid must hit both sea and land.
        assertTrue(seen.contains(WorldFractal.Biome.Sea), "seen:" + seen);
        assertTrue(seen.contains(WorldFractal.Biome.Land), "seen:" + seen);
    }

    @Test
    public void biomesHaveDistinctColours() {
        // Sample widely until each biome is found once, then compare their colours
        WorldFractal f = fractal(WorldFractalFactory.CONTINENTS, 2);
        int[] colours = new int[WorldFractal.Biome.values().length];
        // Zero marks a biome not yet found.
        Arrays.fill(colours, 0);
        for( int i = -200; i < 200; i++ ) {
            for( int j = -200; j < 200; j++ ) {
                // A 400 by 400 grid from -80000 to 79600 on each axis, 400 units apart.
                double x = i * 400;
                double z = j * 400;
                WorldFractal.Biome b = f.getBiome(x, z);
                // Only the first point found for each biome is kept, and sea and land are skipped.
                if( colours[b.ordinal()] == 0 && b != WorldFractal.Biome.Sea && b != WorldFractal.Biome.Land ) {
                    colours[b.ordinal()] = WorldUtils.getMapColor(f, x, z);
                }
            }
        }
        int desert = colours[WorldFractal.Biome.Desert.ordinal()];
        int cold = colours[WorldFractal.Biome.ColdDesert.ordinal()];
        int snow = colours[WorldFractal.Biome.SnowIce.ordinal()];
        assertNotEquals(0, desert);
        assertNotEquals(0, cold);
        assertNotEquals(0, snow);
        // A set size of 3 proves the three colours differ from each other.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(desert, cold, snow)).size());
    }

    @Test
    public void previewBytesAreTheSameMapInArgb() {
        WorldFractal f = fractal(WorldFractalFactory.ISLANDS, 9);
        BufferedImage image = WorldUtils.createMapImage(f, null, 32, -1000, -1000, 2000);
        byte[] bytes = WorldUtils.createPreview(f, 32, -1000, -1000, 2000);
        // The two preview builders must agree byte for byte.
        assertArrayEquals(bytes, WorldUtils.createPreviewOld(f, 32, -1000, -1000, 2000));
        assertEquals(32 * 32 * 4, bytes.length);
        int i = 0;
        for( int row = 0; row < 32; row++ ) {
            for( int col = 0; col < 32; col++ ) {
                // Each pixel is four bytes in A, R, G, B order; masking with 0xff stops sign
                // extension before packing them into one int.
                int argb = ((bytes[i] & 0xff) << 24) | ((bytes[i + 1] & 0xff) << 16)
                           | ((bytes[i + 2] & 0xff) << 8) | (bytes[i + 3] & 0xff);
                assertEquals(image.getRGB(col, row), argb);
                i += 4;
            }
        }
    }
}
