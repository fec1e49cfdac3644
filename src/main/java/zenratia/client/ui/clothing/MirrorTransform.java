package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;

import java.util.function.Supplier;

import zenratia.fabric.ClothingAccumulator;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.Transform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Wraps another ClothingAccumulator and actually covers two swatches such
 *  that editing in one place also adds or removes in a mirror image opposite
 *  location as determined by the mirror layout of the map.
 *
 */
public class MirrorTransform implements ClothingAccumulator {

    /**
     * Logger for this class.
     */
    static Logger log = LoggerFactory.getLogger(MirrorTransform.class);

    private ClothingAccumulator delegate;
    private Supplier<Boolean> on;

    /**
     * The on supplier is read on every edit, so turning mirroring on or off takes effect with the
     * next change and needs no new wrapper.
     */
    public MirrorTransform( ClothingAccumulator delegate, Supplier<Boolean> on ) {
        this.delegate = delegate;
        this.on = on;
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
        // The primary location is edited first, and only its result is returned. The mirrored
        // result is dropped, so callers see exactly what a plain accumulator would report.
        int result = delegate.addValue(x, y, value);
        Vec3i alt = getAlternate(x, y);
        if( alt != null )
            delegate.addValue(alt.x, alt.y, getTransform(value));
        return result;
    }

    @Override
    public int insertValue( int x, int y, int value ) {
        int result = delegate.insertValue(x, y, value);
        Vec3i alt = getAlternate(x, y);
        if( alt != null )
            delegate.insertValue(alt.x, alt.y, getTransform(value));
        return result;
    }

    @Override
    public int removeSwatch( int x, int y ) {
        int result = delegate.removeSwatch(x, y);
        Vec3i alt = getAlternate(x, y);
        if( alt != null )
            delegate.removeSwatch(alt.x, alt.y);
        return result;
    }

    @Override
    public int deleteValue( int x, int y ) {
        int result = delegate.deleteValue(x, y);
        Vec3i alt = getAlternate(x, y);
        if( alt != null )
            delegate.deleteValue(alt.x, alt.y);
        return result;
    }

    /**
     *  Returns the alternate coordinates that are the mirror opposite of the specified
     *  x,y if mirroring is on, returns null otherwise.
     */
    protected Vec3i getAlternate( int x, int y ) {

        // A null alternate makes every edit touch only the requested location.
        if( !on.get() )
            return null; // we are off

        // - Main body
        if( y <= 2 ) {
            // In rows 0-2 the columns fold about 31. For example, 3 maps to 28 and 20 maps to 11,
            // so neither half ever maps onto itself.
            if( x <= 15 )
                return new Vec3i(31 - x, y, 0);
            // Else flip the sleeves
            x = 31 - x;
            return new Vec3i(x, y, 0);
        }

        // - Right sleeve
        if( x >= 13 && x <= 18 && y >= 6 ) {
            // Sleeve columns 13-18 run in reverse: local 0 lands on column 18 and local 5 on
            // column 13.
            x -= 13;
            if( y >= 6 && y <= 18 ) {
                // Sleeve rows 6-18 map onto rows 19 and up. For example, (13,6) maps to (18,19).
                y -= 6;
                return new Vec3i(18 - x, 19 + y, 0);
            }
            // Else the other half of the sleeve
            y -= 19;
            return new Vec3i(18 - x, 6 + y, 0);
        }
        // - lower body
        if( y >= 5 ) {
            // - left front
            if( x <= 5 )
                return new Vec3i(12-x, y, 0);
            // - right front
            if( x >= 7 && x <= 12 ) {
                x -= 7;
                return new Vec3i(5 - x, y, 0);
            }
            // - right back
            if( x >= 19 && x <= 24 ) {
                // Back panels swap with each other: column 19 maps to 31 and 24 maps to 26.
                // Columns 26 and up return, with 26 to 24 and 31 to 19.
                x -= 19;
                return new Vec3i(31 - x, y, 0);
            }
            // - left back
            if( x >= 26 ) {
                x -= 26;
                return new Vec3i(24 - x, y, 0);
            }
        }
        // Columns 6 and 25, rows 3-4, and row 5 of the sleeve columns have no mirror, so edits
        // there stay single.
        return null;
    }

    /**
     * The fabric is kept and the shape is reflected in X, so the mirrored swatch is the same
     * material facing the other way.
     */
    protected int getTransform( int value ) {
        int fabric = FabricUtils.toFabric(value);
        int shape = FabricUtils.toShape(value);
        shape = SwatchShapeIndex.transform(Transform.ReflectX, shape, 1);
        return FabricUtils.toCell(shape, fabric);
    }
}
