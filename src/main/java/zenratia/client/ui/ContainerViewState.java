package zenratia.client.ui;

import com.simsilica.es.EntityData;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;
import zenratia.net.DataSession;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ContainerViewState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(ContainerViewState.class);

    public ContainerViewState() {
    }

    public DataSession getDataSession() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public EntityData getEntityData() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public GameSession getGameSession() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public GeometryFactory getGeomFactory() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int[] sortAxes(Vec3d arg0) {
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
