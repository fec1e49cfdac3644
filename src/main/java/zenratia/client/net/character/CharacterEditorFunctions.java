package zenratia.client.net.character;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The input functions of the character editor's preview (group "Character
 *  Editor"): turning, tilting and zooming the model.
 */
public class CharacterEditorFunctions {

    static Logger log = LoggerFactory.getLogger(CharacterEditorFunctions.class);

    public static final String G_CHARACTER_EDITOR = "Character Editor";

    public static final FunctionId F_PAN = new FunctionId(G_CHARACTER_EDITOR, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(G_CHARACTER_EDITOR, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(G_CHARACTER_EDITOR, "Zoom");

    /**
     *  Left/right arrows pan, up/down arrows crane and the mouse wheel zooms,
     *  unless the functions are mapped already.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        if( !inputMapper.hasMappings(F_PAN) ) {
            inputMapper.map(F_PAN, KeyInput.KEY_RIGHT);
            inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_LEFT);
        }
        if( !inputMapper.hasMappings(F_CRANE) ) {
            inputMapper.map(F_CRANE, KeyInput.KEY_UP);
            inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_DOWN);
        }
        if( !inputMapper.hasMappings(F_ZOOM) ) {
            inputMapper.map(F_ZOOM, Axis.MOUSE_WHEEL);
        }
    }
}
