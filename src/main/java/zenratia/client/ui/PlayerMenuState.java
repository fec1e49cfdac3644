package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.LinkedHashMap;
import java.util.Map;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The player book: a row of page tabs over one page at a time.  Pages are
 *  app states registered with addSubmenu(); the selected page is enabled
 *  while the book is, the others are disabled.  "Journal" is the book's own
 *  first page.  A page can hide() the tabs while its own editor is up and
 *  show() them again.
 */
public class PlayerMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);

    private Container window;
    private Container tabs;
    private Map<String, AppState> pages = new LinkedHashMap<>();
    private Map<String, Button> tabButtons = new LinkedHashMap<>();
    private String selected;
    private JournalPage journal = new JournalPage();

    public PlayerMenuState() {
        setEnabled(false);
        // Built here so that pages can register before the book initializes
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Player Book", new ElementId("window.title")));
        tabs = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.None)));
        addSubmenu("Journal", journal);
    }

    public void addSubmenu( String name, AppState state ) {
        log.info("addSubmenu(" + name + ", " + state + ")");
        pages.put(name, state);
        Button tab = tabs.addChild(new Button(name), tabButtons.size());
        tab.addClickCommands(source -> selectSubmenu(name));
        tabButtons.put(name, tab);
        if( selected == null ) {
            selectSubmenu(name);
        } else {
            state.setEnabled(false);
        }
    }

    public void selectSubmenu( String name ) {
        log.info("selectSubmenu(" + name + ") selected:" + selected);
        AppState page = pages.get(name);
        if( page == null ) {
            log.warn("No page named:" + name);
            return;
        }
        if( selected != null ) {
            pages.get(selected).setEnabled(false);
            tabButtons.get(selected).setEnabled(true);
        }
        selected = name;
        tabButtons.get(name).setEnabled(false);
        page.setEnabled(isEnabled());
    }

    public boolean isSelected( String name ) {
        return name.equals(selected);
    }

    /**
     *  Shows the page tabs.
     */
    public void show() {
        if( isEnabled() ) {
            getState(GuiState.class, true).getGuiRoot().attachChild(window);
        }
    }

    /**
     *  Hides the page tabs, for example while a page shows its own editor.
     */
    public void hide() {
        window.removeFromParent();
    }

    @Override
    protected void initialize( Application app ) {
        getStateManager().attach(journal);
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(journal);
    }

    @Override
    protected void onEnable() {
        // The book's key (Tab) would otherwise go to Lemur's focus navigation
        GuiGlobals.getInstance().getFocusNavigationState().setEnabled(false);
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        // Above the pages, such as the map, so the tabs stay clickable
        window.setLocalTranslation((screen.x - window.getPreferredSize().x) * 0.5f, screen.y - 10, 2);
        show();
        if( selected != null ) {
            pages.get(selected).setEnabled(true);
        }
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().getFocusNavigationState().setEnabled(true);
        hide();
        if( selected != null ) {
            pages.get(selected).setEnabled(false);
        }
    }

    /**
     *  The journal page: a place for the player's notes for this session.
     */
    public static class JournalPage extends BaseAppState {

        private Container page;

        public JournalPage() {
            setEnabled(false);
        }

        @Override
        protected void initialize( Application app ) {
            page = new Container(new ElementId("window"));
            page.addChild(new Label("Journal", new ElementId("window.title")));
            TextField notes = page.addChild(new TextField(""));
            notes.setSingleLine(false);
            notes.setPreferredLineCount(16);
            notes.setPreferredWidth(400);
        }

        @Override
        protected void cleanup( Application app ) {
        }

        @Override
        protected void onEnable() {
            GuiState gui = getState(GuiState.class, true);
            gui.center(page);
            gui.getGuiRoot().attachChild(page);
        }

        @Override
        protected void onDisable() {
            page.removeFromParent();
        }
    }
}
