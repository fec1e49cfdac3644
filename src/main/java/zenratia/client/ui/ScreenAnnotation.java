package zenratia.client.ui;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A text on the screen, laid out by ScreenAnnotationsState.  Its value comes
 *  from a template in which each {name} is replaced by the value the state
 *  supplies under that name (for example "{coordinate}" or "{time}"): a null
 *  value gives nothing and a name without a supplier stays as written.
 *  The anchor runs -1 to 1 across the screen with 0 at the center, the angle
 *  is in degrees and a null font means the state's default font.  Each
 *  property can be watched through a versioned reference.
 */
public class ScreenAnnotation {

    static Logger log = LoggerFactory.getLogger(ScreenAnnotation.class);

    private static final Pattern NAME = Pattern.compile("\\{([^{}]+)\\}");

    private String valueTemplate;
    private VersionedHolder<String> value = new VersionedHolder<>("");
    private VersionedHolder<Boolean> enabled = new VersionedHolder<>(true);
    private VersionedHolder<String> font = new VersionedHolder<>();
    private VersionedHolder<Float> angle = new VersionedHolder<>(0f);
    private VersionedHolder<Float> scale = new VersionedHolder<>(1f);
    private VersionedHolder<ColorRGBA> color = new VersionedHolder<>(ColorRGBA.White);
    private VersionedHolder<ColorRGBA> shadowColor = new VersionedHolder<>(ColorRGBA.Black);
    private VersionedHolder<Vector2f> anchor = new VersionedHolder<>(new Vector2f());

    public ScreenAnnotation( String valueTemplate ) {
        this.valueTemplate = valueTemplate;
    }

    /**
     *  Fills the template from the suppliers.  The value changes (and its
     *  version with it) only when the text differs.
     */
    public void update( Map<String, Supplier<Object>> values ) {
        String text = NAME.matcher(valueTemplate).replaceAll(m -> {
            Supplier<Object> supplier = values.get(m.group(1));
            return Matcher.quoteReplacement(supplier == null ? m.group() : Objects.toString(supplier.get(), ""));
        });
        value.updateObject(text);
    }

    public VersionedReference<String> createValueRef() {
        return value.createReference();
    }

    public void setEnabled( boolean enabled ) {
        this.enabled.updateObject(enabled);
    }

    public VersionedReference<Boolean> createEnabledRef() {
        return enabled.createReference();
    }

    public void setFont( String font ) {
        this.font.updateObject(font);
    }

    public VersionedReference<String> createFontRef() {
        return font.createReference();
    }

    public void setAngle( float angle ) {
        this.angle.updateObject(angle);
    }

    public float getAngle() {
        return angle.getObject();
    }

    public VersionedReference<Float> createAngleRef() {
        return angle.createReference();
    }

    public void setScale( float scale ) {
        this.scale.updateObject(scale);
    }

    public float getScale() {
        return scale.getObject();
    }

    public VersionedReference<Float> createScaleRef() {
        return scale.createReference();
    }

    public void setColor( ColorRGBA color ) {
        this.color.updateObject(color);
    }

    public ColorRGBA getColor() {
        return color.getObject();
    }

    public VersionedReference<ColorRGBA> createColorRef() {
        return color.createReference();
    }

    public void setShadowColor( ColorRGBA shadowColor ) {
        this.shadowColor.updateObject(shadowColor);
    }

    public ColorRGBA getShadowColor() {
        return shadowColor.getObject();
    }

    public VersionedReference<ColorRGBA> createShadowColorRef() {
        return shadowColor.createReference();
    }

    public void setAnchor( Vector2f anchor ) {
        this.anchor.updateObject(anchor);
    }

    public Vector2f getAnchor() {
        return anchor.getObject();
    }

    public VersionedReference<Vector2f> createAnchorRef() {
        return anchor.createReference();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + valueTemplate + "]";
    }
}
