// Stand-in for the rig shapes of the unpublished Simsilica crig library: the shape of a rigged
// model, made by the factory a shape registry uses for model names.
package com.simsilica.crig.jme;

import com.simsilica.crig.RigShape;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.phys.MBlockShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The shape of a rigged model: it has no cells, only its rig type.
 */
public class SpatialRigShape extends MBlockShape implements RigShape {

    static Logger log = LoggerFactory.getLogger(SpatialRigShape.class);

    private static final SpatialRigType RIG_TYPE = new SpatialRigType();

    public SpatialRigShape( String name, double scale ) {
        super(name, null, scale);
    }

    /**
     *  A factory of rig shapes for model names.
     */
    public static ShapeFactory<MBlockShape> factory() {
        return (name, scale, parms) -> new SpatialRigShape(name, scale);
    }

    @Override
    public Object getRigType() {
        return RIG_TYPE;
    }
}
