package zenratia.character;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class RaceType {

    static Logger log = LoggerFactory.getLogger(RaceType.class);

    public String getSubtype() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
