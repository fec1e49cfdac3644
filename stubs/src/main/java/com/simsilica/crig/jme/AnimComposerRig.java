package com.simsilica.crig.jme;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class AnimComposerRig {

    static Logger log = LoggerFactory.getLogger(AnimComposerRig.class);

    public static CharacterRig createRig(Spatial arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
