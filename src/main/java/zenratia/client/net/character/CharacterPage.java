package zenratia.client.net.character;

import com.simsilica.lemur.Action;
import com.simsilica.lemur.Panel;

/**
 * SKELETON generated from GAPS.md.
 */
public interface CharacterPage {

    String getName();

    Action[] getNextActions();

    Panel getPanel();

    Panel getView();

    void initialize(CharacterEditor arg0);

    boolean isEnabled();

    void setCharacter(MapEntity arg0);
}
