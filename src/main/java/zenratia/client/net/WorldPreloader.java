package zenratia.client.net;

import com.jme3.material.Material;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import java.util.Map;
import java.util.function.Consumer;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class WorldPreloader implements com.simsilica.thread.Job {

    static Logger log = LoggerFactory.getLogger(WorldPreloader.class);

    public WorldPreloader(EntityId arg0, ConnectionState arg1) {
    }

    public Map<String, Material> getMaterials() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public SpawnPosition getPlayerStart() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public WorldAge getWorldAge() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityId getWorldEntity() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public String getWorldName() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public WorldSeed getWorldSeed() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void onDone(Consumer<Object> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void release() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public double runOnUpdate() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void runOnWorker() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
