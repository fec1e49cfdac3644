package zenratia.fabric;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public enum Transform {

    ReflectX, ReflectY;

    static Logger log = LoggerFactory.getLogger(Transform.class);


}
