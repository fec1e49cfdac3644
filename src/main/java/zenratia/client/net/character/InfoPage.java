package zenratia.client.net.character;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class InfoPage extends zenratia.client.net.character.AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(InfoPage.class);

    public InfoPage(String arg0) {
        super(arg0);
    }
}
