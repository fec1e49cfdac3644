/*
 * Builds a help window that lists, for each input function in the in-game or movement group, the
 * keys now mapped to it beside its name. The list is rebuilt from the InputMapper each time the
 * state is enabled, so remapped keys show without a restart. On enable the window is centred and
 * attached to the GUI root; on disable it is removed.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyNames;
import com.simsilica.input.MovementFunctions;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The in-game help: the keys of the in-game and movement functions, as
 *  they are mapped now, and what each does.
 */
public class HelpMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HelpMenuState.class);

    private Container window;
    private Container keys;

    public HelpMenuState() {
        // Starts disabled so the window appears only when something enables the state.
        setEnabled(false);
    }

    /**
     * Integer activators are key codes and become key names; anything else prints through
     * String.valueOf.
     */
    protected static String name( Object input ) {
        if( input instanceof Integer ) {
            return KeyNames.getName((Integer)input);
        }
        return String.valueOf(input);
    }

    /**
     *  The keys mapped to the function, like "W, S" or "Shift+X".
     */
    protected static String keysOf( InputMapper mapper, FunctionId function ) {
        // Each mapping becomes its modifiers, each followed by "+", then its primary activator;
        // mappings are joined with ", ", and a function with no mappings gives an empty string.
        StringJoiner result = new StringJoiner(", ");
        for( InputMapper.Mapping m : mapper.getMappings(function) ) {
            StringBuilder sb = new StringBuilder();
            for( Object modifier : m.getModifiers() ) {
                sb.append(name(modifier)).append("+");
            }
            result.add(sb.append(name(m.getPrimaryActivator())));
        }
        return result.toString();
    }

    protected void resetKeys() {
        // Cleared first because onEnable calls this every time; without it the rows would repeat
        // once per opening.
        keys.clearChildren();
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        List<FunctionId> functions = new ArrayList<>();
        for( FunctionId f : mapper.getFunctionIds() ) {
            if( MainGameFunctions.IN_GAME.equals(f.getGroup())
                || MovementFunctions.GROUP_MOVEMENT.equals(f.getGroup()) ) {
                functions.add(f);
            }
        }
        // Sorting by group and then name keeps each group together and alphabetical, whatever
        // order the mapper returns functions in.
        functions.sort(Comparator.comparing(FunctionId::getGroup).thenComparing(FunctionId::getName));
        for( FunctionId f : functions ) {
            // With no constraint the key text starts a new row in column 0, and the name is then
            // placed in column 1 of that same row.
            keys.addChild(new Label(keysOf(mapper, f)));
            keys.addChild(new Label(f.getName()), 1);
        }
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Help", new ElementId("window.title")));
        // Rows run down Y and columns across X; rows keep their preferred height, and only the
        // last column, the names, takes extra width.
        keys = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        resetKeys();
        GuiState gui = getState(GuiState.class, true);
        gui.center(window);
        gui.getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
