package zenratia.client.ui;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.core.VersionedReference;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ScreenAnnotation {

    static Logger log = LoggerFactory.getLogger(ScreenAnnotation.class);

    public VersionedReference<Vector2f> createAnchorRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<Float> createAngleRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<ColorRGBA> createColorRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<Boolean> createEnabledRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<String> createFontRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<Float> createScaleRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<ColorRGBA> createShadowColorRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public VersionedReference<String> createValueRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public Vector2f getAnchor() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public float getAngle() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public ColorRGBA getColor() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public float getScale() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public ColorRGBA getShadowColor() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void update(Map<String, java.util.function.Supplier<Object>> arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
