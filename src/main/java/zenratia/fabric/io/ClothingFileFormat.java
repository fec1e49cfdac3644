/*
 * Saves a clothing cell array as JSON and loads it back, storing fabric types and swatch shapes by
 * their toString names rather than by ids. writeCells gathers the names a design uses into the
 * file's own lists. readCells maps each name back to its position in the lists given to the
 * constructor, so a design still loads after those lists are reordered.
 */
package zenratia.fabric.io;

import com.google.gson.Gson;
import com.simsilica.mblock.CellArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.SwatchShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reads and writes a clothing cell array as a JSON file that names its
 *  fabric types and swatch shapes (by their toString), so that a file
 *  survives a change of the ids: the sizes, the list of fabrics, the list of
 *  shapes and every non-empty cell as [x, y, z, fabric, shape], with fabric
 *  and shape positions in those lists.
 */
public class ClothingFileFormat {

    static Logger log = LoggerFactory.getLogger(ClothingFileFormat.class);

    private final List<FabricType> types;
    private final List<SwatchShape> shapes;

    public ClothingFileFormat( List<FabricType> types, List<SwatchShape> shapes ) {
        this.types = types;
        this.shapes = shapes;
    }

    public CellArray readCells( File file ) throws IOException {
        FileData data = new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), FileData.class);
        CellArray cells = new CellArray(data.sizeX, data.sizeY, data.sizeZ);
        for( int[] c : data.cells ) {
            // Each value goes from file position to name to current id: file fabric 0 naming the
            // type now at position 3 gives fabric id 3. An unknown name stops the read with an
            // IOException.
            int fabric = indexOf(types, data.fabrics.get(c[3]));
            int shape = indexOf(shapes, data.shapes.get(c[4]));
            cells.setCell(c[0], c[1], c[2], FabricUtils.toCell(shape, fabric));
        }
        return cells;
    }

    public void writeCells( File file, CellArray cells ) throws IOException {
        FileData data = new FileData();
        data.sizeX = cells.getSizeX();
        data.sizeY = cells.getSizeY();
        data.sizeZ = cells.getSizeZ();
        for( int x = 0; x < data.sizeX; x++ ) {
            for( int y = 0; y < data.sizeY; y++ ) {
                for( int z = 0; z < data.sizeZ; z++ ) {
                    int value = cells.getCell(x, y, z);
                    // Zero cells are skipped, so empty space is not written to the file.
                    if( value != 0 ) {
                        // add() gives each cell's position in the file lists. If the first cell
                        // uses fabric id 5 and the second uses id 2, fabrics becomes [name of 5,
                        // name of 2] and those cells store 0 and 1.
                        data.cells.add(new int[] { x, y, z,
                                add(data.fabrics, types.get(FabricUtils.toFabric(value)).toString()),
                                add(data.shapes, shapes.get(FabricUtils.toShape(value)).toString()) });
                    }
                }
            }
        }
        Files.writeString(file.toPath(), new Gson().toJson(data), StandardCharsets.UTF_8);
    }

    /**
     * Appends the name only when it is absent, so names stay unique and earlier positions never
     * change.
     */
    private static int add( List<String> names, String name ) {
        if( !names.contains(name) ) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    /**
     * Compares by toString, the same form writeCells stores; the first match wins.
     */
    private static int indexOf( List<?> list, String name ) throws IOException {
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get(i).toString().equals(name) ) {
                return i;
            }
        }
        throw new IOException("Unknown fabric or shape:" + name);
    }

    /**
     * Gson reads and writes these fields by name, so renaming one changes the JSON keys.
     */
    private static class FileData {
        private int sizeX;
        private int sizeY;
        private int sizeZ;
        private List<String> fabrics = new ArrayList<>();
        private List<String> shapes = new ArrayList<>();
        private List<int[]> cells = new ArrayList<>();
    }
}
