package zenratia.client.ui.clothing;

import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClothingFunctions {

    static Logger log = LoggerFactory.getLogger(ClothingFunctions.class);

    public static final FunctionId F_CHOOSE = new FunctionId("F_CHOOSE");
    public static final FunctionId F_CRANE = new FunctionId("F_CRANE");
    public static final FunctionId F_EXPORT = new FunctionId("F_EXPORT");
    public static final FunctionId F_IMPORT = new FunctionId("F_IMPORT");
    public static final FunctionId F_PAN = new FunctionId("F_PAN");
    public static final FunctionId F_REDO = new FunctionId("F_REDO");
    public static final FunctionId F_UNDO = new FunctionId("F_UNDO");
    public static final FunctionId F_ZOOM = new FunctionId("F_ZOOM");

    public static void initializeDefaultMappings(InputMapper arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
