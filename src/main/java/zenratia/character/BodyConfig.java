package zenratia.character;

import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class BodyConfig {

    static Logger log = LoggerFactory.getLogger(BodyConfig.class);

    public ColorRGBA getHairColor() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public ColorRGBA getSkinColor() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
