// Stand-in for com.simsilica.crig.jme.AnimComposerRig of the unpublished Simsilica crig library:
// a character rig over the AnimComposer of a jME model.
package com.simsilica.crig.jme;

import com.jme3.anim.AnimComposer;
import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A CharacterRig over the first AnimComposer found in a model.
 */
public class AnimComposerRig implements CharacterRig {

    static Logger log = LoggerFactory.getLogger(AnimComposerRig.class);

    private final AnimComposer composer;

    public AnimComposerRig( AnimComposer composer ) {
        this.composer = composer;
    }

    /**
     *  Throws IllegalArgumentException when the spatial has no AnimComposer.
     */
    public static CharacterRig createRig( Spatial spatial ) {
        AnimComposer[] found = new AnimComposer[1];
        spatial.depthFirstTraversal(s -> {
                if( found[0] == null ) {
                    found[0] = s.getControl(AnimComposer.class);
                }
            });
        if( found[0] == null ) {
            throw new IllegalArgumentException("No AnimComposer in:" + spatial);
        }
        return new AnimComposerRig(found[0]);
    }

    public AnimComposer getAnimComposer() {
        return composer;
    }
}
