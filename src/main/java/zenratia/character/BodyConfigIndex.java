package zenratia.character;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class BodyConfigIndex {

    static Logger log = LoggerFactory.getLogger(BodyConfigIndex.class);

    public static BodyConfigIndex create(Function<String, String> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public BodyConfig getFirst(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
