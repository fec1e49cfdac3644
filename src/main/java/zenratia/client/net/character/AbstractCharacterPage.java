package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Panel;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public abstract class AbstractCharacterPage extends com.simsilica.lemur.Container implements zenratia.client.net.character.CharacterPage {

    static Logger log = LoggerFactory.getLogger(AbstractCharacterPage.class);

    public AbstractCharacterPage(String arg0) {
    }

    public String getName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Action[] getNextActions() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Panel getPanel() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean isEnabled() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void initialize(CharacterEditor arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setCharacter(MapEntity arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public <T extends EntityComponent> T getBaseComponent(Class<T> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public CharacterEditor getCharacterEditor() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public <T extends EntityComponent> T getComponent(Class<T> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public DataSession getDataSession() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Panel getView() {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void onAttach() {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void onDetach() {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void onInitialize(CharacterEditor arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected boolean onSetCharacter(Entity arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setComponent(EntityComponent arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    protected void setNextActions(Action... arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
