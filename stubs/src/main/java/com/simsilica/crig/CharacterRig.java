// Stand-in for com.simsilica.crig.CharacterRig of the unpublished Simsilica crig library:
// the animation rig of a character model.
package com.simsilica.crig;

/**
 *  The animation rig of a character model.
 */
public interface CharacterRig {
}
