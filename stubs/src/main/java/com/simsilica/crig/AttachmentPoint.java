// Stand-in for com.simsilica.crig.AttachmentPoint of the unpublished Simsilica crig library:
// a named point of a rigged model, such as its center of mass "com".
package com.simsilica.crig;

import com.jme3.scene.Spatial;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A named point of a model: the world translation of the child spatial that
 *  marks it, as of the last update().
 */
public class AttachmentPoint {

    static Logger log = LoggerFactory.getLogger(AttachmentPoint.class);

    private final Spatial marker;
    private final Vec3d translation = new Vec3d();

    public AttachmentPoint( Spatial marker ) {
        this.marker = marker;
        update();
    }

    public void update() {
        translation.set(marker.getWorldTranslation());
    }

    public Vec3d getTranslation() {
        return translation;
    }
}
