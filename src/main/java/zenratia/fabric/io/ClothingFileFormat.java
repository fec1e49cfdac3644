package zenratia.fabric.io;

import com.simsilica.mblock.CellArray;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClothingFileFormat {

    static Logger log = LoggerFactory.getLogger(ClothingFileFormat.class);

    public ClothingFileFormat(Object arg0, Object arg1) {
    }

    public CellArray readCells(File arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void writeCells(File arg0, CellArray arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
