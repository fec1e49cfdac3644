/*
 * stand-in for the game server: the world the server keeps. Its leaves are generated from the
 * world's fractal when first asked for and kept from then on; tiles give the ground heights.
 */
package standin.server;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.world.WorldFractal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Block cells are solid at and below the ground height of their column:
 *  the top cell by biome (grass, sand on beaches, deserts and the sea bed,
 *  gravel in cold deserts, snow), three cells of dirt (sand, gravel) below
 *  it, rock further down.  Water fills the fluid cells above the ground
 *  below the sea level, frozen at the surface in the ice biome.  Open cells
 *  get direct sun, solid ones none.
 */
public class FractalWorld implements World {

    static Logger log = LoggerFactory.getLogger(FractalWorld.class);

    private static final int SIZE = WorldGrids.LEAF_SIZE;
    private static final int SEA = (int)WorldFractal.SEA_LEVEL;

    private final WorldFractal fractal;
    private final int grass, dirt, rock, sand, gravel, snow, ice, water;
    private final Map<LeafId, Leaf> leaves = new ConcurrentHashMap<>();
    private final Map<List<Object>, float[]> tiles = new ConcurrentHashMap<>();
    // Uniform arrays (air, rock, full sun...) are shared; changes copy them first
    private final Map<Integer, CellArray> uniform = new ConcurrentHashMap<>();
    private final List<LeafChangeListener> listeners = new CopyOnWriteArrayList<>();

    public FractalWorld( WorldFractal fractal ) {
        this.fractal = fractal;
        List<String> types = Arrays.asList(ZenratiaGeometryFactory.getBlockTypes());
        this.grass = types.indexOf("grass");
        this.dirt = types.indexOf("dirt");
        this.rock = types.indexOf("rock");
        this.sand = types.indexOf("sand");
        this.gravel = types.indexOf("gravel");
        this.snow = types.indexOf("snow");
        this.ice = types.indexOf("ice");
        this.water = types.indexOf("water");
    }

    public void addLeafChangeListener( LeafChangeListener l ) {
        listeners.add(l);
    }

    public void removeLeafChangeListener( LeafChangeListener l ) {
        listeners.remove(l);
    }

    @Override
    public LeafData getLeaf( LeafId leafId ) {
        return getEntry(leafId).blocks;
    }

    @Override
    public FluidData getFluid( LeafId leafId ) {
        return getEntry(leafId).fluid;
    }

    @Override
    public LightData getLight( LeafId leafId ) {
        return getEntry(leafId).light;
    }

    /**
     *  Sets the block type of a world cell (0 empties it) and tells the
     *  listeners that its leaf changed.
     */
    public void setCell( int x, int y, int z, int type ) {
        LeafId id = LeafId.fromWorld(x, y, z);
        Vec3i origin = id.getWorld(null);
        synchronized( this ) {
            Leaf leaf = getEntry(id);
            CellArray blocks = leaf.blocks.getRawCells().clone();
            CellArray light = leaf.light.getRawCells().clone();
            blocks.setCell(x - origin.x, y - origin.y, z - origin.z, type);
            light.setCell(x - origin.x, y - origin.y, z - origin.z, type == 0 ? LightUtils.DIRECT_SUN : 0);
            leaves.put(id, new Leaf(id, blocks, leaf.fluid.getRawCells(), light));
        }
        LeafChangeEvent event = new LeafChangeEvent(id);
        for( LeafChangeListener l : listeners ) {
            l.leafChanged(event);
        }
    }

    protected Leaf getEntry( LeafId id ) {
        return leaves.computeIfAbsent(id, this::generate);
    }

    protected Leaf generate( LeafId id ) {
        Vec3i origin = id.getWorld(null);
        CellArray blocks = new CellArray(SIZE);
        CellArray fluid = new CellArray(SIZE);
        CellArray light = new CellArray(SIZE);
        for( int x = 0; x < SIZE; x++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                double wx = origin.x + x + 0.5;
                double wz = origin.z + z + 0.5;
                double h = fractal.getHeight(wx, wz);
                int top = (int)Math.floor(h);
                WorldFractal.Biome biome = fractal.getBiome(wx, wz, h);
                for( int y = 0; y < SIZE; y++ ) {
                    int wy = origin.y + y;
                    int type = getType(biome, top, wy);
                    if( type > 0 ) {
                        blocks.setCell(x, y, z, type);
                    } else {
                        light.setCell(x, y, z, LightUtils.DIRECT_SUN);
                        if( wy < SEA ) {
                            fluid.setCell(x, y, z, water);
                        }
                    }
                }
            }
        }
        return new Leaf(id, share(blocks), share(fluid), share(light));
    }

    /**
     *  The block type of the cell at height wy in a column whose top solid
     *  cell is top, 0 for none.
     */
    protected int getType( WorldFractal.Biome biome, int top, int wy ) {
        if( wy > top ) {
            // The sea freezes over at its surface in the ice biome
            return biome == WorldFractal.Biome.SnowIce && top < SEA - 1 && wy == SEA - 1 ? ice : 0;
        }
        int depth = top - wy;
        if( depth > 3 ) {
            return rock;
        }
        boolean beach = top <= SEA + 1;
        switch( biome ) {
            case Land:
                return beach ? sand : depth == 0 ? grass : dirt;
            case ColdDesert:
                return gravel;
            case SnowIce:
                return depth == 0 && !beach ? snow : dirt;
            default:
                return sand;
        }
    }

    protected CellArray share( CellArray cells ) {
        int first = cells.getCell(0, 0, 0);
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    if( cells.getCell(x, y, z) != first ) {
                        return cells;
                    }
                }
            }
        }
        return uniform.computeIfAbsent(first, v -> cells);
    }

    /**
     *  The ground heights of the tile: 64 by 64 samples at high resolution,
     *  16 by 16 at low, x major.
     */
    @Override
    public Object getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        return tiles.computeIfAbsent(Arrays.asList(tileId, type, resolution), k -> {
            int samples = resolution == Resolution.High ? 64 : 16;
            int spacing = WorldGrids.TILE_SIZE / samples;
            Vec3i origin = tileId.getWorld(null);
            float[] heights = new float[samples * samples];
            for( int i = 0; i < samples; i++ ) {
                for( int j = 0; j < samples; j++ ) {
                    heights[i * samples + j] = (float)fractal.getHeight(origin.x + i * spacing, origin.z + j * spacing);
                }
            }
            return heights;
        });
    }

    /**
     *  The world grows no trees yet: none.
     */
    @Override
    public Object getTrees( TileId tileId, Resolution resolution ) {
        return new float[0];
    }

    /**
     *  The world has no buildings to show from afar yet: none.
     */
    @Override
    public Object getPointCloudLayer( TileId tileId, Resolution resolution ) {
        return new float[0];
    }

    protected static class Leaf {
        final LeafData blocks;
        final FluidData fluid;
        final LightData light;

        Leaf( LeafId id, CellArray blocks, CellArray fluid, CellArray light ) {
            this.blocks = new LeafData(id, blocks);
            this.fluid = new FluidData(id, fluid);
            this.light = new LightData(id, light);
        }
    }
}
