package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows a text of the game's data: the page of the lobby when no character
 *  is chosen and the first page of a new character.
 */
public class InfoPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(InfoPage.class);

    private final String textId;
    private final Label text;

    public InfoPage( String textId ) {
        super("Info");
        this.textId = textId;
        this.text = addChild(new Label(""));
        setNextActions(new CallMethodAction("Next", this, "next"));
        setCharacter(null);
    }

    @Override
    protected void onInitialize( CharacterEditor editor ) {
        text.setText(getDataSession().getText(textId));
    }

    /**
     *  Next only when a character is being made.
     */
    @Override
    public Action[] getNextActions() {
        return getCharacter() == null ? new Action[0] : super.getNextActions();
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        return character == null || character.getId() == null;
    }

    protected void next() {
        getCharacterEditor().nextPage();
    }
}
