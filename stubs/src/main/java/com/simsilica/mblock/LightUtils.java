// Stand-in for com.simsilica.mblock.LightUtils of the unpublished Simsilica mblock library:
// the packing of a cell's light value.
package com.simsilica.mblock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A light value packs four levels of 0 to 15: sun in bits 12-15, then
 *  red (8-11), green (4-7) and blue (0-3).
 */
public class LightUtils {

    static Logger log = LoggerFactory.getLogger(LightUtils.class);

    /**
     *  Full sun and no colored light.
     */
    public static final int DIRECT_SUN = 15 << 12;

    public static int sun( int light ) {
        return (light >> 12) & 0xf;
    }

    public static int red( int light ) {
        return (light >> 8) & 0xf;
    }

    public static int green( int light ) {
        return (light >> 4) & 0xf;
    }

    public static int blue( int light ) {
        return light & 0xf;
    }
}
