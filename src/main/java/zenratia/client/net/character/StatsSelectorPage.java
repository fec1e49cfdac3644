package zenratia.client.net.character;

import com.simsilica.es.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A page the game names but has no data for yet: it is never enabled, so
 *  the editor leaves it out of the page list.
 */
public class StatsSelectorPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(StatsSelectorPage.class);

    public StatsSelectorPage() {
        super("Stats");
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        return false;
    }
}
