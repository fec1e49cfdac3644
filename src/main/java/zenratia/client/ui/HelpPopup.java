package zenratia.client.ui;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Panel;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class HelpPopup {

    static Logger log = LoggerFactory.getLogger(HelpPopup.class);

    public HelpPopup(Panel arg0, Function<Vector3f, Vector3f> arg1, String arg2) {
    }

    public void attach() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void detach() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setText(String... arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
