package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game's own input functions and their default keys. Functions in the default group work
 * everywhere, from the main menu on; GameSessionState activates the "In Game" group while a game
 * session runs and delegates those functions to its screens.
 *
 * The system screenshot key (Print Screen) belongs to ScreenshotAppState itself; F12 is the
 * alternate screenshot key.
 */
public class MainGameFunctions {

    static Logger log = LoggerFactory.getLogger(MainGameFunctions.class);

    public static final String IN_GAME = "In Game";

    // Default group
    public static final FunctionId F_JME_STATS = new FunctionId("JME Stats");
    public static final FunctionId F_DEBUG_HUD = new FunctionId("Debug HUD");
    public static final FunctionId F_HAND_DRAWN = new FunctionId("Hand Drawn");
    public static final FunctionId F_CURSOR_RESET = new FunctionId("Cursor Reset");
    public static final FunctionId F_ALT_SCREENSHOT = new FunctionId("Alt Screenshot");

    // In Game
    public static final FunctionId F_IN_GAME_MENU = new FunctionId(IN_GAME, "Game Menu");
    public static final FunctionId F_IN_GAME_HELP = new FunctionId(IN_GAME, "Help");
    public static final FunctionId F_PLAYER_MENU = new FunctionId(IN_GAME, "Player Menu");
    public static final FunctionId F_INVENTORY = new FunctionId(IN_GAME, "Inventory");
    public static final FunctionId F_DETAIL = new FunctionId(IN_GAME, "Detail View");
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(IN_GAME, "Select Block Type");
    public static final FunctionId F_MAP = new FunctionId(IN_GAME, "Map");
    public static final FunctionId F_JOURNAL = new FunctionId(IN_GAME, "Journal");

    /**
     * Maps each function to its default key unless it already has a mapping.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        map(inputMapper, F_JME_STATS, KeyInput.KEY_F2);
        map(inputMapper, F_DEBUG_HUD, KeyInput.KEY_F3);
        map(inputMapper, F_HAND_DRAWN, KeyInput.KEY_F4);
        map(inputMapper, F_CURSOR_RESET, KeyInput.KEY_F5);
        map(inputMapper, F_ALT_SCREENSHOT, KeyInput.KEY_F12);

        map(inputMapper, F_IN_GAME_MENU, KeyInput.KEY_ESCAPE);
        map(inputMapper, F_IN_GAME_HELP, KeyInput.KEY_F1);
        map(inputMapper, F_PLAYER_MENU, KeyInput.KEY_TAB);
        map(inputMapper, F_INVENTORY, KeyInput.KEY_I);
        map(inputMapper, F_DETAIL, KeyInput.KEY_L);
        map(inputMapper, F_PLAYER_EQUIPMENT, KeyInput.KEY_B);
        map(inputMapper, F_MAP, KeyInput.KEY_M);
        map(inputMapper, F_JOURNAL, KeyInput.KEY_J);
    }

    private static void map( InputMapper inputMapper, FunctionId function, int key ) {
        if( !inputMapper.hasMappings(function) ) {
            inputMapper.map(function, key);
        }
    }
}
