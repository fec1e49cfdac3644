// Stand-in for com.simsilica.crig.RigShape of the unpublished Simsilica crig library:
// a shape that is a rigged model.
package com.simsilica.crig;

/**
 *  A shape that is a rigged model; its rig type sets up the model's spatial.
 */
public interface RigShape {

    public Object getRigType();
}
