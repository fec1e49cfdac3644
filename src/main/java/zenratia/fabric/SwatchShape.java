package zenratia.fabric;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class SwatchShape {

    static Logger log = LoggerFactory.getLogger(SwatchShape.class);


}
