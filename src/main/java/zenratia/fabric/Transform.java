package zenratia.fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The ways a swatch shape can be turned into another (SwatchShapeIndex.transform):
 *  mirrored left to right (ReflectX) or top to bottom (ReflectY).
 */
public enum Transform {

    ReflectX, ReflectY;

    static Logger log = LoggerFactory.getLogger(Transform.class);
}
