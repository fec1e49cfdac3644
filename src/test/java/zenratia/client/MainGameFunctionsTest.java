/*
 * Finds every public static FunctionId field of MainGameFunctions by reflection and runs the
 * default mappings against a dummy input manager. It checks that each function gets at least one
 * key and that no key is shared between functions. It also checks which functions are in the "In
 * Game" group and which are in the default group.
 */
package zenratia.client;

import com.jme3.input.InputManager;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.dummy.DummyMouseInput;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class MainGameFunctionsTest {

    /**
     * getFields returns only public fields, so a FunctionId that is not public is skipped.
     * f.get(null) works because only static fields are taken.
     */
    static List<FunctionId> functions() throws IllegalAccessException {
        List<FunctionId> result = new ArrayList<>();
        for( Field f : MainGameFunctions.class.getFields() ) {
            if( Modifier.isStatic(f.getModifiers()) && f.getType() == FunctionId.class ) {
                result.add((FunctionId)f.get(null));
            }
        }
        return result;
    }

    @Test
    public void everyFunctionGetsItsOwnKey() throws Exception {
        // Dummy mouse and key inputs let an InputManager be built without a window; joystick and
        // touch input are left null.
        InputMapper mapper = new InputMapper(new InputManager(new DummyMouseInput(), new DummyKeyInput(), null, null));
        MainGameFunctions.initializeDefaultMappings(mapper);

        List<FunctionId> functions = functions();
        // The fixed count makes the test fail when a function is added or removed, so the group
        // lists below can be kept in step.
        assertEquals(13, functions.size());
        Map<Object, FunctionId> keys = new HashMap<>();
        for( FunctionId f : functions ) {
            assertTrue(mapper.hasMappings(f), "no key for " + f);
            for( InputMapper.Mapping m : mapper.getMappings(f) ) {
                // Keys are compared by primary activator only. put returns the previous owner, so
                // a function mapped twice to the same key also fails here, naming itself as the
                // other.
                FunctionId other = keys.put(m.getPrimaryActivator(), f);
                assertNull(other, f + " shares its key with " + other);
            }
        }
    }

    @Test
    public void sessionFunctionsAreInTheInGameGroup() {
        // GameSessionState activates "In Game" and delegates these; Main's work everywhere.
        for( FunctionId f : new FunctionId[] { MainGameFunctions.F_IN_GAME_MENU, MainGameFunctions.F_PLAYER_MENU,
                                               MainGameFunctions.F_INVENTORY, MainGameFunctions.F_DETAIL,
                                               MainGameFunctions.F_PLAYER_EQUIPMENT, MainGameFunctions.F_IN_GAME_HELP,
                                               MainGameFunctions.F_MAP, MainGameFunctions.F_JOURNAL } ) {
            assertEquals("In Game", f.getGroup(), f.toString());
        }
        for( FunctionId f : new FunctionId[] { MainGameFunctions.F_JME_STATS, MainGameFunctions.F_CURSOR_RESET,
                                               MainGameFunctions.F_ALT_SCREENSHOT, MainGameFunctions.F_HAND_DRAWN,
                                               MainGameFunctions.F_DEBUG_HUD } ) {
            assertEquals(FunctionId.DEFAULT_GROUP, f.getGroup(), f.toString());
        }
    }
}
