package com.simsilica.crig;

import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class AttachmentPoint {

    static Logger log = LoggerFactory.getLogger(AttachmentPoint.class);

    public Vec3d getTranslation() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void update() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
