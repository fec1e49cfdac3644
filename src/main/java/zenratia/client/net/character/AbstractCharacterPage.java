package zenratia.client.net.character;

import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A character page that is its own panel.  It calls onAttach() when the
 *  editor adds it and onDetach() when the editor takes it away, and is
 *  enabled for a character when onSetCharacter() says so.
 */
public abstract class AbstractCharacterPage extends Container implements CharacterPage {

    static Logger log = LoggerFactory.getLogger(AbstractCharacterPage.class);

    private CharacterEditor editor;
    private MapEntity character;
    private boolean enabled;
    private boolean buttonsChanged;
    private Action[] nextActions = new Action[0];

    protected AbstractCharacterPage( String name ) {
        super(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even), new ElementId("page"));
        setName(name);
    }

    @Override
    public Action[] getNextActions() {
        return nextActions;
    }

    protected void setNextActions( Action... nextActions ) {
        this.nextActions = nextActions;
    }

    @Override
    public Panel getPanel() {
        return this;
    }

    @Override
    public Panel getView() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void initialize( CharacterEditor editor ) {
        this.editor = editor;
        onInitialize(editor);
    }

    public CharacterEditor getCharacterEditor() {
        return editor;
    }

    public DataSession getDataSession() {
        return editor.getDataSession();
    }

    @Override
    public void setCharacter( MapEntity character ) {
        this.character = character;
        this.enabled = onSetCharacter(character);
        this.buttonsChanged = true;
    }

    public MapEntity getCharacter() {
        return character;
    }

    /**
     *  The component as stored on the server, or null.
     */
    public <T extends EntityComponent> T getBaseComponent( Class<T> type ) {
        return editor.getBaseComponent(type);
    }

    /**
     *  The component as edited, else as stored.
     */
    public <T extends EntityComponent> T getComponent( Class<T> type ) {
        if( character == null ) {
            return null;
        }
        T result = character.get(type);
        return result != null ? result : getBaseComponent(type);
    }

    public void setComponent( EntityComponent component ) {
        editor.setComponent(component);
    }

    /**
     *  The editor keeps its buttons when a new character leaves the same page
     *  shown, so the page shown then resets them once the page list is new.
     */
    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        if( buttonsChanged ) {
            buttonsChanged = false;
            editor.resetButtons();
        }
    }

    @Override
    protected void setParent( Node parent ) {
        boolean attached = getParent() != null;
        super.setParent(parent);
        if( !attached && parent != null ) {
            onAttach();
        } else if( attached && parent == null ) {
            onDetach();
        }
    }

    protected void onInitialize( CharacterEditor editor ) {
    }

    /**
     *  Returns true when the page is needed for the character (null when
     *  there is none).  The default is a page for every character.
     */
    protected boolean onSetCharacter( Entity character ) {
        return character != null;
    }

    protected void onAttach() {
    }

    protected void onDetach() {
    }
}
