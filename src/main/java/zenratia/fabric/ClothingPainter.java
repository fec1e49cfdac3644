package zenratia.fabric;

import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.simsilica.mblock.CellArray;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Paints the swatches of a 32x32 clothing cell array into the diffuse,
 *  normal and specular textures it keeps (the same Texture objects for its
 *  whole life): each cell is a square of SWATCH pixels at the cell's texture
 *  coordinates, painted with the base fabric and then with each swatch of the
 *  cell's stack, bottom first, where the swatch's shape covers it.  The normals
 *  stay flat.
 */
public class ClothingPainter {

    static Logger log = LoggerFactory.getLogger(ClothingPainter.class);

    private static final int CELLS = 32;
    private static final int SWATCH = 8;
    private static final int SIZE = CELLS * SWATCH;

    private static final ColorRGBA FLAT = new ColorRGBA(0.5f, 0.5f, 1, 1);

    private final boolean alpha;
    private final Texture2D diffuse = createTexture(ColorSpace.sRGB);
    private final Texture2D normal = createTexture(ColorSpace.Linear);
    private final Texture2D specular = createTexture(ColorSpace.Linear);

    /**
     *  A painter whose diffuse texture is opaque.
     */
    public ClothingPainter() {
        this(false);
    }

    /**
     *  A painter whose diffuse texture keeps the alpha of its paint when alpha
     *  is true (the hat and mask layer over a transparent base).
     */
    public ClothingPainter( boolean alpha ) {
        this.alpha = alpha;
    }

    private static Texture2D createTexture( ColorSpace space ) {
        return new Texture2D(new Image(Image.Format.RGBA8, SIZE, SIZE,
                                       BufferUtils.createByteBuffer(SIZE * SIZE * 4), space));
    }

    public Texture getDiffuseTexture() {
        return diffuse;
    }

    public Texture getNormalTexture() {
        return normal;
    }

    public Texture getSpecularTexture() {
        return specular;
    }

    /**
     *  Repaints every cell; returns true when any swatch was painted.
     */
    public boolean repaint( CellArray cells, FabricType base ) {
        return repaint(cells, base, null);
    }

    /**
     *  Repaints the cells marked in changed ([x][y]), or every cell when changed
     *  is null; returns true when any swatch was painted.
     */
    public boolean repaint( CellArray cells, FabricType base, boolean[][] changed ) {
        List<FabricType> types = FabricTypeIndex.getTypes();
        List<SwatchShape> shapes = SwatchShapeIndex.getShapes();
        ImageRaster d = ImageRaster.create(diffuse.getImage());
        ImageRaster n = ImageRaster.create(normal.getImage());
        ImageRaster s = ImageRaster.create(specular.getImage());
        ColorRGBA dc = new ColorRGBA();
        ColorRGBA sc = new ColorRGBA();
        boolean painted = false;
        for( int x = 0; x < CELLS; x++ ) {
            for( int y = 0; y < CELLS; y++ ) {
                if( changed != null && !changed[x][y] ) {
                    continue;
                }
                for( int i = 0; i < SWATCH; i++ ) {
                    for( int j = 0; j < SWATCH; j++ ) {
                        int px = x * SWATCH + i;
                        int py = y * SWATCH + j;
                        float u = (px + 0.5f) / SIZE;
                        float v = (py + 0.5f) / SIZE;
                        dc.set(0, 0, 0, 0);
                        sc.set(0, 0, 0, 1);
                        paint(base, u, v, dc, sc);
                        for( int z = 0; z < cells.getSizeZ() && cells.getCell(x, y, z) != 0; z++ ) {
                            int value = cells.getCell(x, y, z);
                            if( shapes.get(FabricUtils.toShape(value)).covers(i, j, SWATCH) ) {
                                paint(types.get(FabricUtils.toFabric(value)), u, v, dc, sc);
                            }
                            painted = true;
                        }
                        if( !alpha ) {
                            dc.a = 1;
                        }
                        d.setPixel(px, py, dc);
                        n.setPixel(px, py, FLAT);
                        s.setPixel(px, py, sc);
                    }
                }
            }
        }
        return painted;
    }

    private void paint( FabricType type, float u, float v, ColorRGBA dc, ColorRGBA sc ) {
        if( type.diffuse != null ) {
            type.diffuse.sample(u, v, dc);
        }
        if( type.specular != null ) {
            type.specular.sample(u, v, sc);
        }
    }
}
