/*
 * Wraps a ClothingAccumulator, passing every read straight through and echoing each write onto a
 * cell mirrored vertically across the hat brim rows. Each write is first applied at the given
 * cell. When getAlternate maps that cell, the paired opposite operation runs at the mirror cell
 * with the swatch shape reflected in Y. Only the first call's result is returned.
 */
package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;

import zenratia.fabric.ClothingAccumulator;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.Transform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hardcoded transform that mirrors edits across the hat brim
 *  regions, reflecting the swatch shapes vertically.
 *
 */
public class HatBrimTransform implements ClothingAccumulator {

    static Logger log = LoggerFactory.getLogger(HatBrimTransform.class);

    /**
     * The target of every call; mirror writes go to it directly, so they are never mirrored back.
     */
    private ClothingAccumulator delegate;

    public HatBrimTransform( ClothingAccumulator delegate ) {
        this.delegate = delegate;
    }

    @Override
    public int getSizeX() {
        return delegate.getSizeX();
    }

    @Override
    public int getSizeY() {
        return delegate.getSizeY();
    }

    @Override
    public int getValue( int x, int y, int layer ) {
        return delegate.getValue(x, y, layer);
    }

    @Override
    public int getTopValue( int x, int y ) {
        return delegate.getTopValue(x, y);
    }

    @Override
    public int getLayer( int x, int y ) {
        return delegate.getLayer(x, y);
    }

    @Override
    public int addValue( int x, int y, int value ) {
        // The mirror cell gets insertValue rather than addValue. insertValue in turn mirrors with
        // addValue, and removeSwatch and deleteValue pair the same way.
        int result = delegate.addValue(x, y, value);
        Vec3i alt = getAlternate(x, y);
        log.info("addValue(" + x + ", " + y + ", " + value + ") alt:" + alt);
        if( alt != null ) {
            delegate.insertValue(alt.x, alt.y, getTransform(value));
        }
        return result;
    }
    
    @Override
    public int insertValue( int x, int y, int value ) {
        int result = delegate.insertValue(x, y, value);
        Vec3i alt = getAlternate(x, y);
        if( alt != null ) {
            delegate.addValue(alt.x, alt.y, getTransform(value));
        }
        return result;
    }

    @Override
    public int removeSwatch( int x, int y ) {
        int result = delegate.removeSwatch(x, y);
        Vec3i alt = getAlternate(x, y);
        log.info("removeSwatch(" + x + ", " + y + ") alt:" + alt);
        if( alt != null ) {
            delegate.deleteValue(alt.x, alt.y);
        }
        return result;
    }

    @Override
    public int deleteValue( int x, int y ) {
        int result = delegate.deleteValue(x, y);
        Vec3i alt = getAlternate(x, y);
        if( alt != null ) {
            delegate.removeSwatch(alt.x, alt.y);
        }
        return result;
    }
    
    /**
     * There are two regions. In x 12..24, rows 9..11 pair with rows 15..13 and row 12 is the fold.
     * In x 20..30, rows 0..2 pair with rows 6..4 and row 3 is the fold. For (15, 10) the offset is
     * 1, giving (15, 14), and (15, 14) maps back to (15, 10). Other cells return null, and z is
     * always 0.
     */
    protected Vec3i getAlternate( int x, int y ) {
        // Within the outer/top range 
        if( x >= 12 && x <= 24 ) {
            if( y >= 9 && y <= 11 ) {
                // top -> bottom
                int offset = y - 9;
                return new Vec3i(x, 15 - offset, 0);
            } else if( y >= 13 && y <= 15 ) {
                // bottom -> top
                int offset = y - 13;
                return new Vec3i(x, 11 - offset, 0);           
            }
        }
        if( x >= 20 && x <= 30 ) {
            if( y <= 2 ) {
                // top -> bottom
                int offset = y;
                return new Vec3i(x, 6 - offset, 0);
            } else if( y >= 4 && y <= 6 ) {
                // bottom -> top
                int offset = y - 4;
                return new Vec3i(x, 2 - offset, 0);           
            }
        }
        return null;
    }    
        
    /**
     * Keeps the fabric and reflects only the shape index in Y before packing the cell again.
     */
    protected int getTransform( int value ) {
        int fabric = FabricUtils.toFabric(value);
        int shape = FabricUtils.toShape(value);
        shape = SwatchShapeIndex.transform(Transform.ReflectY, shape, 1);
        return FabricUtils.toCell(shape, fabric);
    }
}
