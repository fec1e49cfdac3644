package zenratia.client.ui.clothing;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The clothing editor's input functions and their default keys, the ones
 *  its help text names: w/s and a/d turn the design area, c picks the swatch
 *  under the cursor, Ctrl-Z undoes and Ctrl-Y redoes.  R/F zoom in and out,
 *  Ctrl-E exports and Ctrl-O imports a design.
 */
public class ClothingFunctions {

    static Logger log = LoggerFactory.getLogger(ClothingFunctions.class);

    public static final String GROUP = "Clothing";

    public static final FunctionId F_PAN = new FunctionId(GROUP, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP, "Zoom");
    public static final FunctionId F_CHOOSE = new FunctionId(GROUP, "Choose Swatch");
    public static final FunctionId F_UNDO = new FunctionId(GROUP, "Undo");
    public static final FunctionId F_REDO = new FunctionId(GROUP, "Redo");
    public static final FunctionId F_EXPORT = new FunctionId(GROUP, "Export");
    public static final FunctionId F_IMPORT = new FunctionId(GROUP, "Import");

    /**
     *  Maps the functions that have no mapping yet to their default keys.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        if( !inputMapper.hasMappings(F_PAN) ) {
            inputMapper.map(F_PAN, KeyInput.KEY_A);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_D);
        }
        if( !inputMapper.hasMappings(F_CRANE) ) {
            inputMapper.map(F_CRANE, KeyInput.KEY_W);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        }
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            inputMapper.map(F_ZOOM, KeyInput.KEY_R);
            inputMapper.map(F_ZOOM, InputState.Negative, KeyInput.KEY_F);
        }
        if( !inputMapper.hasMappings(F_CHOOSE) ) {
            inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        }
        if( !inputMapper.hasMappings(F_UNDO) ) {
            inputMapper.map(F_UNDO, KeyInput.KEY_Z, KeyInput.KEY_LCONTROL);
        }
        if( !inputMapper.hasMappings(F_REDO) ) {
            inputMapper.map(F_REDO, KeyInput.KEY_Y, KeyInput.KEY_LCONTROL);
        }
        if( !inputMapper.hasMappings(F_EXPORT) ) {
            inputMapper.map(F_EXPORT, KeyInput.KEY_E, KeyInput.KEY_LCONTROL);
        }
        if( !inputMapper.hasMappings(F_IMPORT) ) {
            inputMapper.map(F_IMPORT, KeyInput.KEY_O, KeyInput.KEY_LCONTROL);
        }
    }
}
