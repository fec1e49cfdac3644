package zenratia.client.ui.map;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A point on the map: its world position and where that shows in the map's view. Its version
 * changes when the world position is set or when the map's view moves.
 */
public class MapPoint implements VersionedObject<MapPoint> {

    static Logger log = LoggerFactory.getLogger(MapPoint.class);

    private final MapToolState map;
    private Vec3d world;
    private long version;
    private final Vector3f view = new Vector3f();
    private long viewVersion = -1;

    protected MapPoint( MapToolState map, Vec3d world ) {
        this.map = map;
        this.world = world;
    }

    public Vec3d getWorld() {
        return world;
    }

    public void setWorld( Vec3d world ) {
        this.world = world;
        version++;
    }

    /**
     * The position in the map root's space, recomputed when this point or the view has changed.
     */
    public Vector3f getView() {
        long v = getVersion();
        if( v != viewVersion ) {
            map.worldToView(world, view);
            viewVersion = v;
        }
        return view;
    }

    @Override
    public long getVersion() {
        // Both counts only grow, so their sum changes whenever either does
        return version + map.getViewVersion();
    }

    @Override
    public MapPoint getObject() {
        return this;
    }

    @Override
    public VersionedReference<MapPoint> createReference() {
        return new VersionedReference<>(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[world=" + world + "]";
    }
}
