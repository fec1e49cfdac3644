package com.simsilica.crig;


/**
 * SKELETON generated from GAPS.md.
 */
public interface CharacterRig {


}
