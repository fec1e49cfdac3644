// Stand-in for com.simsilica.mworld.tile.TerrainImageType of the unpublished Simsilica mworld
// library: the kinds of terrain image a tile has.
package com.simsilica.mworld.tile;

/**
 *  The kinds of image computed for a tile.  Terrain is the ground's height
 *  and colors.
 */
public enum TerrainImageType {
    Terrain
}
