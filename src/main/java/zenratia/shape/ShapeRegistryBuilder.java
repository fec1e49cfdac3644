package zenratia.shape;

import com.simsilica.crig.jme.SpatialRigShape;
import com.simsilica.es.EntityData;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockShape;

import java.io.IOException;
import java.io.UncheckedIOException;

import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds the shape factory registries.
 */
public class ShapeRegistryBuilder {

    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);

    /**
     *  Returns the client's registry of cell shapes: "blocks" names are
     *  ".blocks" model resources, "ca" names are cell array files and "fab"
     *  names ("fab:id") are cell array ids, both fetched from the data
     *  session.  Other names are rigged models (character models).
     */
    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, DataSession dataSession ) {
        ShapeFactoryRegistry<MBlockShape> result = new ShapeFactoryRegistry<>();
        result.registerFactory("blocks", (name, scale, parms) -> {
                try {
                    return new MBlockShape(name, BlocksFileFormat.loadCellArray(name), scale);
                } catch( IOException e ) {
                    throw new UncheckedIOException("Error loading:" + name, e);
                }
            });
        result.registerFactory("ca", (name, scale, parms) -> {
                CellArray cells = dataSession.getCellArray(CellArrayId.fromFileName(name));
                return new MBlockShape(name, cells, scale);
            });
        result.registerFactory("fab", (name, scale, parms) -> {
                CellArrayId id = CellArrayId.fromString(ShapeName.parse(name).getName());
                return new MBlockShape(name, dataSession.getCellArray(id), scale);
            });
        result.setDefaultFactory(SpatialRigShape.factory());
        return result;
    }
}
