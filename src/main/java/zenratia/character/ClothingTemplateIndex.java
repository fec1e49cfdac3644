package zenratia.character;

import java.util.Collection;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ClothingTemplateIndex {

    static Logger log = LoggerFactory.getLogger(ClothingTemplateIndex.class);

    public static ClothingTemplateIndex create(Function<String, String> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void expand() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public ClothingTemplate getTemplate(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Collection<ClothingTemplate> getTemplates() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
