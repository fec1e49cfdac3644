// Stand-in for com.simsilica.mworld.tile.Resolution of the unpublished Simsilica mworld library:
// the resolutions tile data is computed at.
package com.simsilica.mworld.tile;

/**
 *  The resolutions of tile data: High near the viewer, Low farther out.
 */
public enum Resolution {
    High, Low
}
