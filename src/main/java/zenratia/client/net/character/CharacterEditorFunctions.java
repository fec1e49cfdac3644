package zenratia.client.net.character;

import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class CharacterEditorFunctions {

    static Logger log = LoggerFactory.getLogger(CharacterEditorFunctions.class);

    public static final FunctionId F_CRANE = new FunctionId("F_CRANE");
    public static final FunctionId F_PAN = new FunctionId("F_PAN");
    public static final FunctionId F_ZOOM = new FunctionId("F_ZOOM");

    public static void initializeDefaultMappings(InputMapper arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
