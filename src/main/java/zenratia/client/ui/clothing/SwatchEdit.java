/*
 * Applies one swatch add or removal to an accumulator and keeps the value the accumulator
 * returned, which undo uses to reverse the change. A value of -1 marks a removal; any other value
 * is added at the location.
 */
package zenratia.client.ui.clothing;

import com.simsilica.mathd.Vec3i;

import zenratia.client.ui.edit.Edit;
import zenratia.fabric.ClothingAccumulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An undoable edit to a ClothingAccumulator that adds or removes
 *  a single swatch.
 *
 */
public class SwatchEdit implements Edit {

    static Logger log = LoggerFactory.getLogger(SwatchEdit.class);

    private ClothingAccumulator builder;
    private Vec3i loc;
    private int value;
    /**
     * Result of the last doEdit: the value returned by removeSwatch for a removal, or by addValue
     * for an add.
     */
    private int undo;

    public SwatchEdit( ClothingAccumulator builder, Vec3i loc ) {
        this(builder, loc, -1);
    }

    public SwatchEdit( ClothingAccumulator builder, Vec3i loc, int value ) {
        this.builder = builder;
        this.loc = loc;
        this.value = value;
    }

    @Override
    public String toDisplay() {
        return loc + "=" + value;
    }

    @Override
    public void doEdit() {
        if( value == -1 ) {
            log.info("remove:" + loc);
            undo = builder.removeSwatch(loc.x, loc.y);
        } else {
            log.info("addValue:" + loc + ", " + value);
            undo = builder.addValue(loc.x, loc.y, value);
        }
    }

    @Override
    public void undoEdit() {
        // If we were removing a swatch then we now need to add it back
        if( value == -1 ) {
            // A removal that returned 0 or less has nothing to restore, so nothing is added back.
            if( undo > 0 ) {
                log.info("undo: addValue:" + loc + ", " + undo);
                builder.addValue(loc.x, loc.y, undo);
            } else {
                log.info("undo: skippig add no-op:" + loc + ", " + undo);
            }
        } else {
            // An add is taken back only if its result was positive, by removing a swatch at the
            // same x,y.
            if( undo > 0 ) {
                log.info("undo: remove::" + loc);
                builder.removeSwatch(loc.x, loc.y);
            } else {
                log.info("undo: skippig remove no-op:" + loc + ", " + undo);
            }

        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
