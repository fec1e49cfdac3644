/*
 * Wraps a ClothingAccumulator, passing reads through and repeating every write at a horizontally
 * mirrored cell of the hat layout. The mirror cell receives the same operation as the original,
 * with the swatch shape reflected in X. The supplier is asked on each write whether mirroring is
 * on. Only the first call's result is returned.
 */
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
 *  Hardcoded transform based on the "blank" hat block.
 *
 */
public class HatMirrorTransform implements ClothingAccumulator {

    static Logger log = LoggerFactory.getLogger(HatMirrorTransform.class);

    private ClothingAccumulator delegate;
    /**
     * Queried on every write; when it returns false, getAlternate returns null and each write
     * affects one cell only.
     */
    private Supplier<Boolean> on;

    public HatMirrorTransform( ClothingAccumulator delegate, Supplier<Boolean> on ) {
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
        int result = delegate.addValue(x, y, value);
        Vec3i alt = getAlternate(x, y);
        log.info("addValue(" + x + ", " + y + ", " + value + ") alt:" + alt);
        if( alt != null ) {
            // Mirror writes go straight to the delegate, so they are never mirrored again.
            delegate.addValue(alt.x, alt.y, getTransform(value));
        }
        return result;
    }
    
    @Override
    public int insertValue( int x, int y, int value ) {
        int result = delegate.insertValue(x, y, value);
        Vec3i alt = getAlternate(x, y);
        if( alt != null ) {
            delegate.insertValue(alt.x, alt.y, getTransform(value));
        }
        return result;
    }

    @Override
    public int removeSwatch( int x, int y ) {
        int result = delegate.removeSwatch(x, y);
        Vec3i alt = getAlternate(x, y);
        log.info("removeSwatch(" + x + ", " + y + ") alt:" + alt);
        if( alt != null ) {
            delegate.removeSwatch(alt.x, alt.y);
        }
        return result;
    }

    @Override
    public int deleteValue( int x, int y ) {
        int result = delegate.deleteValue(x, y);
        Vec3i alt = getAlternate(x, y);
        if( alt != null ) {
            delegate.deleteValue(alt.x, alt.y);
        }
        return result;
    }

    /**
     * Ranges are tested in order and the first match wins. Columns 0..2 and 4..6 swap around
     * column 3: x 0 goes to 6, and x 6 comes back as 2 - 2 = 0.
     */
    protected Vec3i getAlternate( int x, int y ) {
        if( !on.get() ) {
            return null;
        }
        
        // Left of the mid
        if( x <= 2 ) {
            // left -> right
            return new Vec3i(6 - x, y, 0);
        } else if( x >= 4 && x <= 6 ) {
            // right -> left
            int offset = x - 4;
            return new Vec3i(2 - offset, y, 0);
        }
        
        // Ear range
        if( x >= 8 && x <= 11 ) {
            // The ear columns reverse (8 to 11) and the rows jump: rows 0..7 swap with 9..16, and
            // rows 18..20 swap with 22..24. Rows 8, 17, 21 and those above 24 get no partner. For
            // example, (9, 3) maps to (10, 12) and back.
            int offset = x - 8;
            if( y <= 7 ) {
                return new Vec3i(11 - offset, y + 9, 0);
            } else if( y >= 9 && y <= 16 ) {            
                return new Vec3i(11 - offset, y - 9, 0);
            } else if( y >= 18 && y <= 20 ) {
                return new Vec3i(11 - offset, y + 4, 0);
            } else if( y >= 22 && y <= 24 ) {
                return new Vec3i(11 - offset, y - 4, 0);
            }
        }
        
        // top mid
        if( y <= 7 ) {
            if( x >= 13 && x <= 15 ) {
                // right -> left
                int offset = x - 13;
                return new Vec3i(19 - offset, y, 0);
            } else if( x >= 17 && x <= 19 ) {
                // left -> right
                int offset = x - 17;
                return new Vec3i(15 - offset, y, 0);
            }
        }
        // Bottom mid
        if( y >= 9 && y <= 15 ) {
            if( x >= 12 && x <= 17 ) {
                // right -> left
                int offset = x - 12;
                return new Vec3i(24 - offset, y, 0);
            } else if( x >= 19 && x <= 24 ) {
                // left -> right
                int offset = x - 19;
                return new Vec3i(17 - offset, y, 0);
            }
        }        
        
        // In rows 0..6, columns 20..24 swap with columns 30..26 around column 25.
        if( y <= 6 ) {
            // top right
            if( x >= 20 && x <= 24 ) {
                // right -> left
                int offset = x - 20;
                return new Vec3i(30 - offset, y, 0);
            } else if( x >= 26 && x <= 30 ) {
                // left -> right
                int offset = x - 26;
                return new Vec3i(24 - offset, y, 0);
            }
        }
        return null;
    }

    /**
     * Keeps the fabric and reflects only the shape index in X before packing the cell again.
     */
    protected int getTransform( int value ) {
        int fabric = FabricUtils.toFabric(value);
        int shape = FabricUtils.toShape(value);
        shape = SwatchShapeIndex.transform(Transform.ReflectX, shape, 1);
        return FabricUtils.toCell(shape, fabric);
    }
}
