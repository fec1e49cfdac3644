package zenratia.character;

import com.simsilica.mblock.CellArray;

import java.util.List;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A stock piece of clothing: its item name, its design name (the
 *  ClothingInfo name of the clothing made from it), the fabrics the player
 *  may swap and its design as rectangles of whole swatches.
 */
public class ClothingTemplate implements Comparable<ClothingTemplate> {

    static Logger log = LoggerFactory.getLogger(ClothingTemplate.class);

    private String name;
    private String infoName;
    private List<FabricOption> options;
    private List<Area> areas;

    public String getInfoName() {
        return infoName;
    }

    public String getName() {
        return name;
    }

    public List<FabricOption> getOptions() {
        return options;
    }

    /**
     *  Returns the design as a 32x32x32 cell array with one layer of swatches
     *  (shape 0), the fabrics resolved through the FabricTypeIndex.
     */
    public CellArray createCells() {
        CellArray cells = new CellArray(32);
        for( Area a : areas ) {
            int value = FabricUtils.toCell(0, FabricTypeIndex.findType(a.fabric.getName(), a.fabric.getVariation()));
            for( int x = a.x; x < a.x + a.w; x++ ) {
                for( int y = a.y; y < a.y + a.h; y++ ) {
                    cells.setCell(x, y, 0, value);
                }
            }
        }
        return cells;
    }

    @Override
    public int compareTo( ClothingTemplate other ) {
        return infoName.compareTo(other.infoName);
    }

    @Override
    public String toString() {
        return infoName;
    }

    private static class Area {
        private FabricName fabric;
        private int x;
        private int y;
        private int w;
        private int h;
    }
}
