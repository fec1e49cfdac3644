package zenratia.client.ui.map;

import com.jme3.scene.Node;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class MapToolState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapToolState.class);

    public MapPoint createMapPoint(Vec3d arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<List<TileId>> createVisibleTilesRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Node getMapRoot() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Node getToolRoot() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setLayerEditor(Panel arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    protected void initialize(com.jme3.app.Application app) {
    }

    @Override
    protected void cleanup(com.jme3.app.Application app) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
