package zenratia.fabric;

import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class DefaultClothingAccumulator implements zenratia.fabric.ClothingAccumulator {

    static Logger log = LoggerFactory.getLogger(DefaultClothingAccumulator.class);

    public DefaultClothingAccumulator(int arg0, int arg1, int arg2) {
    }

    public void addCells(CellArray arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int addValue(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void clear() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int deleteValue(int arg0, int arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public CellArray getCells() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getLayer(int arg0, int arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getSizeX() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getSizeY() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int insertValue(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean isClear() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int removeSwatch(int arg0, int arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public int getTopValue(int arg0, int arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public int getValue(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
