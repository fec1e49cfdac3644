package zenratia.client.net.character;

import com.simsilica.es.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A page the game names but has no data for yet: it is never enabled, so
 *  the editor leaves it out of the page list.
 */
public class BackstoryPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(BackstoryPage.class);

    public BackstoryPage() {
        super("Backstory");
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        return false;
    }
}
