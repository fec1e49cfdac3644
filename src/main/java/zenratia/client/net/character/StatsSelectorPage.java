package zenratia.client.net.character;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class StatsSelectorPage extends zenratia.client.net.character.AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(StatsSelectorPage.class);

    public StatsSelectorPage() {
        super("Stats");
    }
}
