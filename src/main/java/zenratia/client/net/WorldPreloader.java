/*
 * Runs as a two-phase job. runOnWorker does the network and asset work off the render thread and
 * stores the world entity, name, age, seed, spawn and block materials in fields. runOnUpdate then
 * reports the outcome to onDone. Those fields are complete only once onDone has been called with
 * null; after an error they hold whatever the failed step had reached. The fetched leaf, fluid and
 * light data stay in cache until release(), which may be called from another thread, so both sides
 * share the cache's lock.
 */
package zenratia.client.net;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.thread.Job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.net.AccountSession;
import zenratia.net.client.GameSessionClientService;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enters the world with a character (on a worker): asks the game session to
 * enter, reads the avatar, the world entity and its name, age and seed and
 * the avatar's spawn, builds the block materials and loads the leaves around
 * the spawn under the tracker "Entering world...".  Then, on the update
 * thread, gives the onDone callback null or the error.
 */
public class WorldPreloader implements Job {

    static Logger log = LoggerFactory.getLogger(WorldPreloader.class);

    public static final String PROGRESS_NAME = "Entering world...";
    public static final String BLOCK_MATERIAL = "MatDefs/Blocks.j3md";

    /**
     * Leaves loaded around the spawn's leaf: this many on each side in x and
     * z, one above and one below.
     */
    private static final int RADIUS = 2;

    /**
     * Colors by block type name; a name missing here is drawn gray, and an alpha below 1, here
     * only water's, makes the material blended.
     */
    private static final Map<String, ColorRGBA> COLORS = new HashMap<>();
    static {
        COLORS.put("grass", new ColorRGBA(0.35f, 0.6f, 0.25f, 1));
        COLORS.put("dirt", new ColorRGBA(0.45f, 0.32f, 0.2f, 1));
        COLORS.put("rock", new ColorRGBA(0.5f, 0.5f, 0.5f, 1));
        COLORS.put("sand", new ColorRGBA(0.86f, 0.8f, 0.55f, 1));
        COLORS.put("gravel", new ColorRGBA(0.55f, 0.5f, 0.42f, 1));
        COLORS.put("snow", new ColorRGBA(0.95f, 0.96f, 0.98f, 1));
        COLORS.put("ice", new ColorRGBA(0.7f, 0.85f, 0.95f, 1));
        COLORS.put("water", new ColorRGBA(0.15f, 0.35f, 0.65f, 0.6f));
    }

    private final EntityId character;
    private final ConnectionState connection;
    /**
     * Must be set before the job reaches its update step, since runOnUpdate calls it without a
     * null check.
     */
    private Consumer<Object> onDone;
    /**
     * Volatile because it is written on the worker and read by runOnUpdate on the update thread;
     * null means success.
     */
    private volatile Throwable error;

    private EntityId worldEntity;
    private String worldName;
    private WorldAge worldAge;
    private WorldSeed worldSeed;
    private SpawnPosition playerStart;
    private Map<String, Material> materials;
    private final List<Object> cache = new ArrayList<>();

    public WorldPreloader( EntityId character, ConnectionState connection ) {
        this.character = character;
        this.connection = connection;
    }

    public void onDone( Consumer<Object> onDone ) {
        this.onDone = onDone;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public String getWorldName() {
        return worldName;
    }

    public WorldAge getWorldAge() {
        return worldAge;
    }

    public WorldSeed getWorldSeed() {
        return worldSeed;
    }

    public SpawnPosition getPlayerStart() {
        return playerStart;
    }

    public Map<String, Material> getMaterials() {
        return materials;
    }

    /**
     * Lets go of the leaves loaded for entering.
     */
    public void release() {
        // Locked against the worker's adds, so a release during loading does not race the list.
        synchronized( cache ) {
            cache.clear();
        }
    }

    @Override
    public void runOnWorker() {
        ProgressTracker tracker = ProgressTrackers.openTracker(PROGRESS_NAME);
        try {
            GameSessionClientService session = connection.getService(GameSessionClientService.class);
            session.runAction(character, "enterWorld");
            EntityId avatar = session.getAvatar();

            EntityData ed = connection.getEntityData();
            this.worldEntity = connection.getService(AccountSession.class).getWorldEntity();
            this.worldName = ed.getComponent(worldEntity, Name.class).getName();
            this.worldAge = ed.getComponent(worldEntity, WorldAge.class);
            this.worldSeed = ed.getComponent(worldEntity, WorldSeed.class);
            this.playerStart = ed.getComponent(avatar, SpawnPosition.class);
            log.info("Entering:" + worldName + " as:" + avatar + " at:" + playerStart);

            this.materials = createMaterials(connection.getApplication().getAssetManager());

            WorldClientService world = connection.getService(WorldClientService.class);
            // The leaf holding the spawn location; the loops below walk the block of leaves around
            // it.
            LeafId center = LeafId.fromWorld(playerStart.getLocation());
            int size = RADIUS * 2 + 1;
            // Every position is counted, whether skipped or not, so the tracker always ends at its
            // max: with RADIUS 2, size is 5 and the max is 5*5*3 = 75.
            tracker.setMax(size * size * 3);
            for( int x = -RADIUS; x <= RADIUS; x++ ) {
                for( int z = -RADIUS; z <= RADIUS; z++ ) {
                    for( int y = -1; y <= 1; y++ ) {
                        LeafId id = new LeafId(center.getX() + x, center.getY() + y, center.getZ() + z);
                        // Leaves below y 0 are skipped. With the spawn in leaf layer 0, the y = -1
                        // layer drops 25 positions, leaving 50 leaves and 150 cache entries.
                        if( id.getY() >= 0 ) {
                            synchronized( cache ) {
                                cache.add(world.getLeaf(id));
                                cache.add(world.getFluid(id));
                                cache.add(world.getLight(id));
                            }
                        }
                        tracker.increment();
                    }
                }
            }
        } catch( RuntimeException e ) {
            // Only runtime exceptions are caught; the stored error makes the tracker close as
            // failed and is what onDone receives.
            log.error("Error entering world", e);
            this.error = e;
        } finally {
            tracker.close(error == null);
        }
    }

    /**
     * One material for each block type, named as its key, in its color.
     */
    protected Map<String, Material> createMaterials( AssetManager assets ) {
        Map<String, Material> result = new HashMap<>();
        for( String name : ZenratiaGeometryFactory.getBlockTypes() ) {
            // Null names are skipped and repeated names keep their first material, so each key
            // maps to one material.
            if( name == null || result.containsKey(name) ) {
                continue;
            }
            ColorRGBA color = COLORS.getOrDefault(name, ColorRGBA.Gray);
            Material mat = new Material(assets, BLOCK_MATERIAL);
            mat.setName(name);
            mat.setColor("Color", color);
            // The world view sets the fog of materials that have these set
            mat.setBoolean("UseFog", false);
            mat.setFloat("FadeDistance", 0);
            // Translucent colors, such as water's alpha of 0.6, get alpha blending and no face
            // culling so back faces show through; opaque ones keep the defaults.
            if( color.a < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            }
            result.put(name, mat);
        }
        return result;
    }

    @Override
    public double runOnUpdate() {
        // Receives null on success or the recorded runtime error.
        onDone.accept(error);
        return 1;
    }
}
