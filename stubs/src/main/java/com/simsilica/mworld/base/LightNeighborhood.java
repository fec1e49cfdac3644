// Stand-in for com.simsilica.mworld.base.LightNeighborhood of the unpublished Simsilica mworld
// library: the light of a leaf with its neighbors' light around it.
package com.simsilica.mworld.base;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.net.client.WorldClientService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The light of one leaf in its local cell coordinates, where coordinates
 *  outside 0..31 read the neighboring leaves' light from the world (fetched
 *  on first use).  Cells below the world are dark; a neighbor the world has
 *  no light for reads as direct sun.
 */
public class LightNeighborhood implements CellData {

    static Logger log = LoggerFactory.getLogger(LightNeighborhood.class);

    private static final int SIZE = WorldGrids.LEAF_SIZE;

    private final WorldClientService world;
    private final LightData center;
    private final Vec3i origin;
    private final Map<LeafId, LightData> neighbors = new HashMap<>();

    public LightNeighborhood( WorldClientService world, LightData center ) {
        this.world = world;
        this.center = center;
        this.origin = center.getLeafId().getWorld(null);
    }

    @Override
    public int getCell( int x, int y, int z ) {
        if( x >= 0 && y >= 0 && z >= 0 && x < SIZE && y < SIZE && z < SIZE ) {
            return center.getCell(x, y, z);
        }
        int wx = origin.x + x;
        int wy = origin.y + y;
        int wz = origin.z + z;
        if( wy < 0 ) {
            return 0;
        }
        LeafId id = LeafId.fromWorld(wx, wy, wz);
        LightData light = neighbors.computeIfAbsent(id, world::getLight);
        if( light == null ) {
            return LightUtils.DIRECT_SUN;
        }
        Vec3i leafOrigin = id.getWorld(null);
        return light.getCell(wx - leafOrigin.x, wy - leafOrigin.y, wz - leafOrigin.z);
    }
}
