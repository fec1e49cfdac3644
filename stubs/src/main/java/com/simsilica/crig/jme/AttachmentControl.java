package com.simsilica.crig.jme;

import com.simsilica.crig.AttachmentPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class AttachmentControl extends com.jme3.scene.control.AbstractControl {

    static Logger log = LoggerFactory.getLogger(AttachmentControl.class);

    public AttachmentPoint getAttachment(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    protected void controlUpdate(float tpf) {
    }

    @Override
    protected void controlRender(com.jme3.renderer.RenderManager rm, com.jme3.renderer.ViewPort vp) {
    }
}
