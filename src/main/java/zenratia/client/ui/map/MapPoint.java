package zenratia.client.ui.map;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class MapPoint implements com.simsilica.lemur.core.VersionedObject<zenratia.client.ui.map.MapPoint> {

    static Logger log = LoggerFactory.getLogger(MapPoint.class);

    public VersionedReference<MapPoint> createReference() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public MapPoint getObject() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public long getVersion() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Vector3f getView() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Vec3d getWorld() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setWorld(Vec3d arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
