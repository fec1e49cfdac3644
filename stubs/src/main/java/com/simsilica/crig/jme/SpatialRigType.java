// Stand-in for com.simsilica.crig.jme.SpatialRigType of the unpublished Simsilica crig library:
// the rig type that readies a loaded model's spatial.
package com.simsilica.crig.jme;

import com.jme3.scene.Spatial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Readies a loaded model for its rig: gives it an AttachmentControl.
 */
public class SpatialRigType {

    static Logger log = LoggerFactory.getLogger(SpatialRigType.class);

    public void configureSpatial( Spatial spatial ) {
        if( spatial.getControl(AttachmentControl.class) == null ) {
            spatial.addControl(new AttachmentControl());
        }
    }
}
