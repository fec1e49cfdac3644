/*
 * Warms the world's caches around a center point (by default the floored spawn point) so that a
 * new world can load quickly. run() first fetches the chunk-map sedectiles within farRadius tile
 * steps, then the high-res terrain, trees and point-cloud layers within nearRadius, then the
 * low-res terrain for the rest of the square out to farRadius. cancel() may be called from another
 * thread; run() checks the shared flag before each sedectile or tile and returns early, but a load
 * already under way still completes.
 */
package zenratia.client.net;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A class that caches various parts of a new world like chunk maps and
 *  tile data in order to load a world initially.  
 *
 */
public class NewWorldPreloader implements Runnable {

    static Logger log = LoggerFactory.getLogger(NewWorldPreloader.class);
    
    private WorldManager worldManager;
    private Vec3i center;
    
    // Column radius around the center, not used by run()
    private int columnRadius = 3;
    
    // Radius of the high-res tile area
    private int nearRadius = 2;
    
    // Radius of the low-res tile area and of the chunk map area
    private int farRadius = 7;
    
    /**
     * Atomic so that a cancel() from another thread is seen by the loop in run() without further
     * locking; it is never reset, so a cancelled instance cannot be rerun.
     */
    private AtomicBoolean keepGoing = new AtomicBoolean(true);
    
    public NewWorldPreloader( WorldManager worldManager, Vec3i center ) {
        this.worldManager = worldManager;
        this.center = center;
    }
    
    public NewWorldPreloader( WorldManager worldManager ) {
        // Centers the preload on the spawn point rounded down to integer cell coordinates.
        this(worldManager, worldManager.getInfo().getSpawnPoint().floor());
    }

    public void cancel() {
        log.info("Requesting cancel...");
        keepGoing.set(false);
    }

    @Override
    public void run() {
        log.info("Preloading world data...");
        
        // Get all of the chunk maps
        Set<SedectileId> sedectiles = new HashSet<>();
        for( int x = -farRadius; x <= farRadius; x++ ) {
            for( int z = -farRadius; z <= farRadius; z++ ) {
                // Offsets step one tile at a time, but neighbouring offsets can share a sedectile;
                // the set makes each shared id load only once.
                SedectileId id = SedectileId.fromWorld(center.add(x * WorldGrids.TILE_SIZE,
                                                                  0, 
                                                                  z * WorldGrids.TILE_SIZE));
                sedectiles.add(id);
            }
        }
        
        for( SedectileId id : sedectiles ) {
            if( !keepGoing.get() ) {
                log.info("Canceling preload.");
                return;
            }
            log.info("Loading:" + id);
            // The returned sedectile is discarded; the call is made only for the loading and
            // caching it triggers.
            worldManager.getSedectileManager().getSedectile(id);
        }
        
        World world = worldManager.getWorld();
        
        // Cache the high-res tiles first, then the low-res ones in a
        // second pass.
        Set<TileId> hires = new HashSet<>(); 
        
        // With nearRadius 2 this covers offsets -2..2 on both axes, a 5x5 block of 25 tiles, each
        // fetched three times (terrain, trees, point cloud).
        for( int x = -nearRadius; x <= nearRadius; x++ ) {
            for( int z = -nearRadius; z <= nearRadius; z++ ) {
                if( !keepGoing.get() ) {
                    log.info("Canceling preload.");
                    return;
                }
                TileId tileId = TileId.fromWorld(center.add(x * WorldGrids.TILE_SIZE,
                                                             0,
                                                             z * WorldGrids.TILE_SIZE));
                hires.add(tileId);
                
                log.info("Loading tile:" + tileId.getWorld(null) + " terrain...");
                world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.High);
                log.info("Loading tile:" + tileId.getWorld(null) + " trees...");
                world.getTrees(tileId, Resolution.High);
                log.info("Loading tile:" + tileId.getWorld(null) + " far buildings...");
                world.getPointCloudLayer(tileId, Resolution.High);
            }
        }
        
        // And now the low-res tiles where we are not overlapping the high-res
        for( int x = -farRadius; x <= farRadius; x++ ) {
            for( int z = -farRadius; z <= farRadius; z++ ) {
                if( !keepGoing.get() ) {
                    log.info("Canceling preload.");
                    return;
                }
                TileId tileId = TileId.fromWorld(center.add(x * WorldGrids.TILE_SIZE,
                                                             0,
                                                             z * WorldGrids.TILE_SIZE));
                // With farRadius 7 the square is 15x15, or 225 offsets; skipping the 25 ids
                // already loaded at high resolution leaves 200 low-res terrain loads.
                if( hires.contains(tileId) ) {
                    continue;
                }
                
                log.info("Loading tile:" + tileId.getWorld(null) + " low-res terrain...");
                world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.Low);
            }
        }        
    }
}
