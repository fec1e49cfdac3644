package zenratia.client.ui;

import com.jme3.scene.Node;
import com.simsilica.lemur.HAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class SpatialComponent extends com.simsilica.lemur.component.AbstractGuiComponent {

    static Logger log = LoggerFactory.getLogger(SpatialComponent.class);

    public SpatialComponent(Node arg0) {
    }

    public void setHAlignment(HAlignment arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setMargin(float arg0, float arg1, float arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setMaxSize(float arg0, float arg1, float arg2) {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    public void calculatePreferredSize(com.jme3.math.Vector3f size) {
    }

    @Override
    public void reshape(com.jme3.math.Vector3f pos, com.jme3.math.Vector3f size) {
    }
}
