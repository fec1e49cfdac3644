package zenratia.fabric;

import com.simsilica.mblock.CellArray;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A clothing cell value packs a swatch: its fabric type id (FabricTypeIndex)
 *  and its swatch shape id (SwatchShapeIndex).  The fabric is stored plus
 *  one, so every swatch is non-zero and 0 stays the empty cell.
 */
public class FabricUtils {

    static Logger log = LoggerFactory.getLogger(FabricUtils.class);

    /**
     *  Returns a copy of the cells with each fabric in the map replaced by its value.
     */
    public static CellArray remap( CellArray cells, Map<Integer, Integer> remap ) {
        CellArray result = cells.clone();
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    int value = cells.getCell(x, y, z);
                    Integer fabric = remap.get(toFabric(value));
                    if( value != 0 && fabric != null ) {
                        result.setCell(x, y, z, toCell(toShape(value), fabric));
                    }
                }
            }
        }
        return result;
    }

    public static int toCell( int shape, int fabric ) {
        return ((fabric + 1) << 8) | shape;
    }

    public static int toFabric( int cell ) {
        return (cell >> 8) - 1;
    }

    public static int toShape( int cell ) {
        return cell & 0xff;
    }
}
