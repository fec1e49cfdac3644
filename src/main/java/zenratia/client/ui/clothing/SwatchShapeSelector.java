/*
 * Builds a grid of icon buttons, one per swatch shape of SwatchShapeIndex, each icon an 8-pixel
 * square painted by a ClothingPainter in the fabric type the reference follows. A click picks that
 * shape, updating both the holder that references follow and the name label. The icons are painted
 * once when the selector is built and again on each logical update in which the followed type has
 * changed.
 */
package zenratia.client.ui.clothing;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mblock.CellArray;

import java.util.ArrayList;
import java.util.List;

import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShape;
import zenratia.fabric.SwatchShapeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Picks one of the swatch shapes of the SwatchShapeIndex: a button for each
 *  shape showing it in the fabric type the reference follows.  The first
 *  shape is picked to start with.
 */
public class SwatchShapeSelector extends Container {

    static Logger log = LoggerFactory.getLogger(SwatchShapeSelector.class);

    /**
     * Icon width and height in pixels; each icon's buffer holds SWATCH * SWATCH * 4 bytes, which
     * is 256 for RGBA8.
     */
    private static final int SWATCH = 8;
    /**
     * Shape i goes to row i / COLUMNS and column i % COLUMNS, so shape 7 lands in row 1, column 2.
     */
    private static final int COLUMNS = 5;

    private final VersionedReference<FabricType> typeRef;
    private final VersionedHolder<SwatchShape> selected = new VersionedHolder<>();
    private final Label name;
    private final List<Texture2D> icons = new ArrayList<>();
    private final ClothingPainter painter = new ClothingPainter(true);
    private final FabricType clear = new FabricType("clear", "clear").diffuse(new FabricTexture(new ColorRGBA(0, 0, 0, 0)));

    public SwatchShapeSelector( VersionedReference<FabricType> typeRef ) {
        this.typeRef = typeRef;
        List<SwatchShape> shapes = SwatchShapeIndex.getShapes();
        Container grid = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.None)));
        for( int i = 0; i < shapes.size(); i++ ) {
            Texture2D icon = new Texture2D(new Image(Image.Format.RGBA8, SWATCH, SWATCH,
                                                     BufferUtils.createByteBuffer(SWATCH * SWATCH * 4), ColorSpace.sRGB));
            // Nearest filtering keeps the few pixels sharp when the icon is drawn larger.
            icon.setMagFilter(Texture.MagFilter.Nearest);
            icons.add(icon);
            Button b = grid.addChild(new Button(""), i / COLUMNS, i % COLUMNS);
            // The icon scale (4, 4) draws the 8-pixel icon at 32 by 32, with margins of 2.
            b.setIcon(new IconComponent(icon, new Vector2f(4, 4), 2, 2, 0.01f, false));
            // Makes a copy of i for the lambda, which needs an effectively final value.
            int index = i;
            b.addClickCommands(source -> setSelectedShapeIndex(index));
        }
        name = addChild(new Label(""));
        if( !shapes.isEmpty() ) {
            setSelectedShapeIndex(0);
        }
        paintIcons();
    }

    public VersionedReference<SwatchShape> createSelectedTypeRef() {
        return selected.createReference();
    }

    public int getSelectedShapeIndex() {
        // Returns -1 when no shape is picked.
        return SwatchShapeIndex.getShapes().indexOf(selected.getObject());
    }

    public void setSelectedShapeIndex( int index ) {
        selected.setObject(SwatchShapeIndex.getShapes().get(index));
        name.setText("Shape: " + selected.getObject());
    }

    /**
     *  Paints each shape's swatch in the followed fabric type into its icon.
     */
    protected void paintIcons() {
        FabricType type = typeRef.get();
        if( type == null ) {
            return;
        }
        int fabric = FabricTypeIndex.getTypes().indexOf(type);
        // Only column (0, 0) is used: changed marks just that column for repaint, and the same
        // bottom cell is overwritten for each shape in turn.
        CellArray cells = new CellArray(32);
        boolean[][] changed = new boolean[32][32];
        changed[0][0] = true;
        // The raster reads the painter's diffuse image, which each repaint below draws into before
        // the pixels are copied.
        ImageRaster source = ImageRaster.create(painter.getDiffuseTexture().getImage());
        for( int i = 0; i < icons.size(); i++ ) {
            cells.setCell(0, 0, 0, FabricUtils.toCell(i, fabric));
            painter.repaint(cells, clear, changed);
            ImageRaster target = ImageRaster.create(icons.get(i).getImage());
            // Copies the first SWATCH by SWATCH pixels of the painted image into this shape's
            // icon.
            for( int x = 0; x < SWATCH; x++ ) {
                for( int y = 0; y < SWATCH; y++ ) {
                    target.setPixel(x, y, source.getPixel(x, y));
                }
            }
            // Marks the changed image so jME uploads it again.
            icons.get(i).getImage().setUpdateNeeded();
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        // update() is true once after the followed type changes, so the icons repaint only then.
        if( typeRef.update() ) {
            paintIcons();
        }
    }
}
