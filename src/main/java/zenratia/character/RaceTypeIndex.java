package zenratia.character;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class RaceTypeIndex {

    static Logger log = LoggerFactory.getLogger(RaceTypeIndex.class);

    public static RaceTypeIndex create(Function<String, String> arg0, boolean arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public RaceType getRace(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
