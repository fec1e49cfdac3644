package zenratia.character;

import com.jme3.math.ColorRGBA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The default body settings of a race: its skin and hair colours.
 */
public class BodyConfig {

    static Logger log = LoggerFactory.getLogger(BodyConfig.class);

    String race;
    private ColorRGBA skinColor;
    private ColorRGBA hairColor;

    public ColorRGBA getHairColor() {
        return hairColor;
    }

    public ColorRGBA getSkinColor() {
        return skinColor;
    }
}
