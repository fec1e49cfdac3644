package zenratia.world.name;

import com.simsilica.namegen.Cluster;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class NameGeneratorCache {

    static Logger log = LoggerFactory.getLogger(NameGeneratorCache.class);

    public static Generator getGenerator(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public static class Generator {
        public List<Cluster> generateWord(int arg0, int arg1, Random arg2) {
            throw new UnsupportedOperationException("not yet joined");
        }
    }
}
