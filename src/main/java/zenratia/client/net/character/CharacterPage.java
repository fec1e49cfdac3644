package zenratia.client.net.character;

import com.simsilica.lemur.Action;
import com.simsilica.lemur.Panel;

/**
 *  One page of the character editor: its title, its form, an optional view
 *  beside it and the actions of its "next" buttons.  A page that is not
 *  enabled for the current character is left out of the page list.
 */
public interface CharacterPage {

    String getName();

    Action[] getNextActions();

    Panel getPanel();

    Panel getView();

    void initialize( CharacterEditor editor );

    boolean isEnabled();

    void setCharacter( MapEntity character );
}
