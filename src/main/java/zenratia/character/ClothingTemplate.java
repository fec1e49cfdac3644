package zenratia.character;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClothingTemplate implements java.lang.Comparable<zenratia.character.ClothingTemplate> {

    static Logger log = LoggerFactory.getLogger(ClothingTemplate.class);

    public int compareTo(ClothingTemplate arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public String getInfoName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public String getName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public List<FabricOption> getOptions() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
