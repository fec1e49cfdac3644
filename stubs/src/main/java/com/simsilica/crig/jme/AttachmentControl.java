// Stand-in for com.simsilica.crig.jme.AttachmentControl of the unpublished Simsilica crig library:
// the attachment points of a rigged model.
package com.simsilica.crig.jme;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.crig.AttachmentPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Finds a model's attachment points: the child spatials named after them.
 */
public class AttachmentControl extends AbstractControl {

    static Logger log = LoggerFactory.getLogger(AttachmentControl.class);

    /**
     *  Returns the point marked by the child spatial of that name, or null.
     */
    public AttachmentPoint getAttachment( String name ) {
        Spatial marker = spatial instanceof Node ? ((Node)spatial).getChild(name) : null;
        return marker == null ? null : new AttachmentPoint(marker);
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }
}
