package zenratia.client.ui.map;

import com.jme3.asset.AssetManager;
import com.jme3.math.Vector2f;
import com.jme3.scene.Spatial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class LineWidget extends com.jme3.scene.Node {

    static Logger log = LoggerFactory.getLogger(LineWidget.class);

    public LineWidget(String arg0, MapPoint arg1, MapPoint arg2, AssetManager arg3) {
    }

    public MapPoint findEnd(Spatial arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public MapPoint getEnd1() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public MapPoint getEnd2() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setClipRadius(Vector2f arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
