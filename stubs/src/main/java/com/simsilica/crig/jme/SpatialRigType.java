package com.simsilica.crig.jme;

import com.jme3.scene.Spatial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class SpatialRigType {

    static Logger log = LoggerFactory.getLogger(SpatialRigType.class);

    public void configureSpatial(Spatial arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
