/*
 * Exercises the fabric code against the real data files: swatch shape reflections, ClothingPainter
 * repainting a diffuse texture in place, remapping fabric types, the clothing file round trip and
 * concurrent texture sampling. indexes() loads both static indexes once from the JSON files before
 * any test runs. The burlap and leather type ids it looks up are shared by every test.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.system.JmeSystem;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.mblock.CellArray;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenratia.fabric.io.ClothingFileFormat;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.character.CharacterDataTest.read;

public class FabricTest {

    static int burlap;
    static int leather;

    @BeforeAll
    public static void indexes() {
        FabricTypeIndex.initialize(new FabricTypeData(read("Data/fabric-types.json")));
        SwatchShapeIndex.initialize(new SwatchShapeData(read("Data/swatch-shapes.json")));
        burlap = FabricTypeIndex.findType("Burlap", "Natural");
        leather = FabricTypeIndex.findType("Leather", "Black");
    }

    static ColorRGBA pixel( Texture t, int x, int y ) {
        return ImageRaster.create(t.getImage()).getPixel(x, y);
    }

    @Test
    public void reflections() {
        // Shape 1 reflected in X must be triangle-lower-right and in Y triangle-upper-left; with
        // the last argument 2 the X reflection leaves it alone, and shape 0 maps to itself.
        int ll = 1;
        assertEquals("triangle-lower-right", SwatchShapeIndex.getShapes().get(SwatchShapeIndex.transform(Transform.ReflectX, ll, 1)).toString());
        assertEquals("triangle-upper-left", SwatchShapeIndex.getShapes().get(SwatchShapeIndex.transform(Transform.ReflectY, ll, 1)).toString());
        assertEquals(ll, SwatchShapeIndex.transform(Transform.ReflectX, ll, 2));
        assertEquals(0, SwatchShapeIndex.transform(Transform.ReflectY, 0, 1));
    }

    @Test
    public void painter() {
        ClothingPainter painter = new ClothingPainter();
        FabricType base = new FabricType("clear", "clear").diffuse(new FabricTexture(ColorRGBA.White));
        Texture diffuse = painter.getDiffuseTexture();
        CellArray cells = new CellArray(32);
        // An empty array only lays down the base, and repaint then returns false.
        assertFalse(painter.repaint(cells, base));
        assertEquals(ColorRGBA.White, pixel(diffuse, 25, 33));

        // A swatch cell paints its square of the texture, the same texture object
        cells.setCell(3, 4, 0, FabricUtils.toCell(0, burlap));
        assertTrue(painter.repaint(cells, base));
        assertSame(diffuse, painter.getDiffuseTexture());
        assertNotEquals(ColorRGBA.White, pixel(diffuse, 25, 33));
        assertEquals(ColorRGBA.White, pixel(diffuse, 33, 33));

        // Only the cells marked changed are repainted; a triangle covers half of its cell
        cells.setCell(3, 4, 1, FabricUtils.toCell(1, leather));
        ColorRGBA before = pixel(diffuse, 24, 32);
        // An all-false mask repaints nothing, even though layer 1 of cell 3,4 now holds leather.
        painter.repaint(cells, base, new boolean[32][32]);
        assertEquals(before, pixel(diffuse, 24, 32));
        boolean[][] changed = new boolean[32][32];
        changed[3][4] = true;
        painter.repaint(cells, base, changed);
        // The corner pixel 24,32 changes while the opposite corner 31,39 keeps its colour.
        assertNotEquals(before, pixel(diffuse, 24, 32));
        assertEquals(before, pixel(diffuse, 31, 39));
        assertSame(diffuse, painter.getDiffuseTexture());

        // Only the alpha painter keeps the transparency of its base
        FabricType clear = new FabricType("t", "t").diffuse(new FabricTexture(new ColorRGBA(1, 0, 0, 0)));
        ClothingPainter alpha = new ClothingPainter(true);
        // The base here is red with zero alpha: the alpha painter keeps alpha 0 where no swatch
        // lies, the plain painter writes 1, and painted swatches are opaque in both.
        alpha.repaint(cells, clear);
        painter.repaint(cells, clear);
        assertEquals(0, pixel(alpha.getDiffuseTexture(), 0, 0).a, 0.01f);
        assertEquals(1, pixel(painter.getDiffuseTexture(), 0, 0).a, 0.01f);
        assertEquals(1, pixel(alpha.getDiffuseTexture(), 25, 33).a, 0.01f);
    }

    @Test
    public void remapAndFileRoundTrip() throws Exception {
        CellArray cells = new CellArray(32);
        cells.setCell(0, 0, 0, FabricUtils.toCell(0, burlap));
        cells.setCell(0, 0, 1, FabricUtils.toCell(2, leather));
        cells.setCell(31, 5, 0, FabricUtils.toCell(4, burlap));

        CellArray remapped = FabricUtils.remap(cells, Map.of(burlap, leather));
        assertEquals(FabricUtils.toCell(4, leather), remapped.getCell(31, 5, 0));
        // remap returns a new array: the original keeps burlap, and the shape value 4 survives the
        // swap.
        assertEquals(FabricUtils.toCell(4, burlap), cells.getCell(31, 5, 0));

        File file = Files.createTempFile("design", ".clothing").toFile();
        file.deleteOnExit();
        // The format takes the current type and shape lists, and every one of the 32 by 32 by 32
        // cells must read back unchanged.
        ClothingFileFormat format = new ClothingFileFormat(FabricTypeIndex.getTypes(), SwatchShapeIndex.getShapes());
        format.writeCells(file, cells);
        CellArray read = format.readCells(file);
        for( int x = 0; x < 32; x++ ) {
            for( int y = 0; y < 32; y++ ) {
                for( int z = 0; z < 32; z++ ) {
                    assertEquals(cells.getCell(x, y, z), read.getCell(x, y, z));
                }
            }
        }
    }

    @Test
    public void texturesOfOneImageSampleTogether() {
        // Two textures of one path share the cached image and its buffer
        AssetManager assets = JmeSystem.newAssetManager(getClass().getResource("/com/jme3/asset/Desktop.cfg"));
        FabricTexture[] textures = new FabricTexture[2];
        for( int i = 0; i < 2; i++ ) {
            textures[i] = new FabricTexture("Models/Characters/human-male/BaseSkin.png");
            textures[i].initialize(assets);
        }
        ColorRGBA expected = new ColorRGBA();
        // The expected colour is taken on the test thread before the two parallel samplers start.
        textures[0].sample(0.9f, 0.9f, expected);
        CompletableFuture<?>[] runs = new CompletableFuture<?>[2];
        for( int i = 0; i < 2; i++ ) {
            FabricTexture texture = textures[i];
            // Each of the two tasks samples 2,000,000 times; a failing assertEquals inside
            // completes the future exceptionally, and join() rethrows it.
            runs[i] = CompletableFuture.runAsync(() -> {
                ColorRGBA store = new ColorRGBA();
                for( int n = 0; n < 2000000; n++ ) {
                    texture.sample(0.9f, 0.9f, store);
                    assertEquals(expected, store);
                }
            });
        }
        CompletableFuture.allOf(runs).join();
    }
}
