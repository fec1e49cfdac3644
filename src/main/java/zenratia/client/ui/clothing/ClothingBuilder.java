/*
 * Wraps the DefaultClothingAccumulator grid so that edits are tracked for whoever displays it.
 * Add, insert, remove and delete calls that pass the checks below record their x,y position in a
 * map keyed by Vec3i and bump a version counter. VersionedReference holders poll that counter to
 * learn that something changed. Consumers then call drainChangedCells or drainChanges to collect
 * the touched positions, which also empties the map. clear bumps the version but throws away
 * pending changes, while setCells marks every previously occupied cell before loading new cells.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zenratia.fabric.DefaultClothingAccumulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClothingBuilder  extends DefaultClothingAccumulator
                             implements VersionedObject<ClothingBuilder> {

    static Logger log = LoggerFactory.getLogger(ClothingBuilder.class);

    /**
     * Raised by clear, invalidate and every markChanged, so references created by createReference
     * see a change after any of them.
     */
    private long version;
    /**
     * Keyed by (x, y, 0), so repeated edits of one cell collapse into a single entry; the stored
     * value is never read by the drain methods.
     */
    private Map<Vec3i, Integer> changes = new HashMap<>();

    public ClothingBuilder( int width, int height, int slots ) {
        super(width, height, slots);
    }

    @Override
    public void clear() {
        super.clear();
        changes.clear();
        version++;
    }

    /**
     *  Clears the cell array as well as the changes list so that it
     *  can be reset as if it had just been loaded.
     */
    public void setCells( CellArray cells ) {

        // Occupied cells are marked before super.clear() because getLayer() reads the old
        // contents. Doing it after the clear would find nothing to mark, and stale cells would
        // never be reported.
        changes.clear();

        // Mark every currently occupied cell in the area as changed
        for( int i = 0; i < getSizeX(); i++ ) {
            for( int j = 0; j < getSizeY(); j++ ) {
                // A layer above zero counts as occupied here.
                int layer = getLayer(i, j);
                if( layer > 0 ) {
                    markChanged(i, j, 0);
                }
            }
        }

        super.clear();
        super.addCells(cells);
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public ClothingBuilder getObject() {
        return this;
    }

    @Override
    public VersionedReference<ClothingBuilder> createReference() {
        return new VersionedReference<ClothingBuilder>(this);
    }

    /**
     * Lets callers force listeners to refresh without recording any cell change.
     */
    public void invalidate() {
        version++;
    }

    @Override
    public int addValue( int x, int y, int value ) {
        int result = super.addValue(x, y, value);
        // Marks only when the accumulator reports the requested value back, so a call that returns
        // something else leaves the change map untouched.
        if( result == value ) {
            markChanged(x, y, value);
        }
        return result;
    }

    @Override
    public int insertValue( int x, int y, int value ) {
        int result = super.insertValue(x, y, value);
        if( result == value ) {
            markChanged(x, y, value);
        }
        return result;
    }

    @Override
    public int removeSwatch( int x, int y ) {
        int result = super.removeSwatch(x, y);
        // A zero result means nothing was removed, so there is nothing to report.
        if( result != 0 ) {
            markChanged(x, y, 0);
        }
        return result;
    }

    @Override
    public int deleteValue( int x, int y ) {
        int result = super.deleteValue(x, y);
        if( result != 0 ) {
            markChanged(x, y, 0);
        }
        return result;
    }

    protected void markChanged( int x, int y, int value ) {
        Vec3i key = new Vec3i(x, y, 0);
        changes.put(key, value);
        version++;
    }

    /**
     * Returns null rather than an empty grid when nothing changed. For example, after edits at
     * (2,3) twice and (4,1), the grid has exactly two true entries.
     */
    public boolean[][] drainChangedCells() {
        if( changes.isEmpty() ) {
            return null;
        }

        boolean[][] results = new boolean[ getSizeX() ][ getSizeY() ];
        for( Vec3i v : changes.keySet() ) {
            results[v.x][v.y] = true;
        }

        changes.clear();

        return results;
    }

    /**
     * Returns a fresh set copied before the clear, so the caller keeps its contents after the map
     * is emptied.
     */
    public Set<Vec3i> drainChanges() {
        if( changes.isEmpty() ) {
            return Collections.emptySet();
        }

        Set<Vec3i> results = new HashSet<>(changes.keySet());

        changes.clear();

        return results;
    }
}
