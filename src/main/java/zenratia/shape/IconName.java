package zenratia.shape;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class IconName {

    static Logger log = LoggerFactory.getLogger(IconName.class);

    public static IconName parse(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public String getImageName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Integer getY() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
