/*
 * Shows text annotations on the GUI screen, one Lemur label per ScreenAnnotation, and keeps each
 * label's text, font, color, angle and placement in step with its annotation. Each frame, update
 * walks every AnnotationView. The view re-evaluates its annotation against a shared map of named
 * value suppliers, then repositions the label only when a watched property changed. The attached
 * flag tracks whether this state is enabled, which decides whether labels for new or repositioned
 * views go straight onto the GUI root.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.es.CharacterName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the addition and layout of annotations to the screen.
 *
 */
public class ScreenAnnotationsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ScreenAnnotationsState.class);

    private GameSessionState gameSession;
    private AvatarState avatar;
    private WorldTimeState timeState;
    private EntityData ed;
    /**
     * Named suppliers passed to every annotation's update. Each entry is evaluated lazily, so a
     * lookup reads the current game state at call time.
     */
    private Map<String, Supplier<Object>> values = new HashMap<>();
    /**
     * onEnable, onDisable and update walk this list, so a view removed from it gets no further
     * updates.
     */
    private List<AnnotationView> views = new ArrayList<>();
    /**
     * Mirrors the enabled state: set true at the end of onEnable and false at the end of
     * onDisable.
     */
    private boolean attached = false;

    private VersionedReference<Vec3d> posRef;

    public ScreenAnnotationsState() {
    }

    public void addAnnotation( ScreenAnnotation annotation ) {
        AnnotationView view = new AnnotationView(annotation);
        // While this state is enabled, the new label is attached at once if its annotation is
        // enabled; otherwise onEnable attaches it later.
        if( attached ) {
            view.resetAttached();
        }
        views.add(view);
    }

    public void removeAnnotation( ScreenAnnotation annotation ) {
        for( Iterator<AnnotationView> it = views.iterator(); it.hasNext(); ) {
            AnnotationView view = it.next();
            // Matches by identity, not equals, and removes every view wrapping this annotation,
            // detaching each label from the GUI.
            if( view.annotation == annotation ) {
                view.detach();
                it.remove();
            }
        }
    }

    @Override
    protected void initialize(Application app) {
        // The true flag makes getState fail when the state is absent, so these three states must
        // already be attached when this one initializes.
        gameSession = getState(GameSessionState.class, true);
        this.ed = gameSession.getEntityData();
        this.avatar = getState(AvatarState.class, true);
        this.timeState = getState(WorldTimeState.class, true);
        this.posRef = avatar.createPositionReference();

        // Prefers the avatar's Name component, falls back to the CharacterName full name, and
        // yields null when neither is present.
        values.put("character", () -> {
            EntityId avatarId = avatar.getAvatarId();
            Name name = ed.getComponent(avatarId, Name.class);
            if( name != null ) {
                return name.getName();
            }

            // Check for a character name
            CharacterName cn = ed.getComponent(avatarId, CharacterName.class);
            return cn == null ? null : cn.getFullName();
        });
        values.put("coordinate", () -> {
            Vec3d pos = posRef.get();
            // The casts truncate toward zero and %,d adds grouping separators, so a position of
            // (12345.7, 64, -800.2) gives "12,345 x -800". The height is left out.
            return String.format("%,d x %,d", (int)pos.x, (int)pos.z);
        });
        values.put("world.seed", () -> {
            return getState(WorldViewState.class).getWorldSeed();
        });
        // Reuses the supplier stored under "world.seed", so this line must come after that entry
        // or get() would return null.
        values.put("seed", values.get("world.seed"));
        values.put("world.name", () -> {
            return gameSession.getWorldName();
        });
        values.put("time", () -> {
            return timeState.getWorldTime().asFullString();
        });
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        log.info("Annotations enabled");
        for( AnnotationView view : views ) {
            view.resetAttached();
        }
        attached = true;
    }

    @Override
    protected void onDisable() {
        log.info("Annotations disabled");
        for( AnnotationView view : views ) {
            view.detach();
        }
        attached = false;
    }

    @Override
    public void update( float tpf ) {

        for( AnnotationView view : views ) {
            view.update();
        }
    }

    /**
     * Owns one label for one annotation and caches a versioned reference for each property, so a
     * change is applied only when that reference's version moves.
     */
    private class AnnotationView {

        private ScreenAnnotation annotation;
        private VersionedReference<String> textRef;
        private VersionedReference<Boolean> enabledRef;
        /**
         * Gap in GUI units kept between the label's bounds and every screen edge when clamping.
         */
        private float margin = 10;
        private Label label;
        private Vector2f anchor;
        private float angleRads = 0.15f;

        private VersionedReference<String> fontRef;
        private VersionedReference<Float> angleRef;
        private VersionedReference<Float> scaleRef;
        private VersionedReference<ColorRGBA> colorRef;
        private VersionedReference<ColorRGBA> shadowColorRef;
        private VersionedReference<Vector2f> anchorRef;

        public AnnotationView( ScreenAnnotation annotation ) {
            this.annotation = annotation;
            this.anchor = annotation.getAnchor();
            this.textRef = annotation.createValueRef();
            this.enabledRef = annotation.createEnabledRef();
            this.angleRads = (float)Math.toRadians(annotation.getAngle());
            this.fontRef = annotation.createFontRef();
            this.angleRef = annotation.createAngleRef();
            this.scaleRef = annotation.createScaleRef();
            this.colorRef = annotation.createColorRef();
            this.shadowColorRef = annotation.createShadowColorRef();
            this.anchorRef = annotation.createAnchorRef();

            // Color and shadow color are set once here; later changes arrive through colorRef and
            // shadowColorRef in update.
            this.label = new Label(textRef.get());
            label.setColor(annotation.getColor());
            label.setShadowColor(annotation.getShadowColor());

            label.setTextHAlignment(HAlignment.Center);

            // Set any properties that we want to manually manage
            resetFont();
            resetAngle();
            // Font and angle go first because the position is computed from the label's bounds,
            // which depend on both. If this state is enabled, resetPosition may also attach the
            // label.
            resetPosition();
        }

        public void resetAttached() {
            // Only an exact Boolean.TRUE attaches; a null enabled value counts as disabled.
            if( Boolean.TRUE.equals(enabledRef.get()) ) {
                attach();
            } else {
                detach();
            }
        }

        public void attach() {
            getState(GuiState.class).getGuiRoot().attachChild(label);
        }

        public void detach() {
            label.removeFromParent();
        }

        public void update() {

            // A change in the enabled flag is applied before the early return, so a label disabled
            // this frame is detached rather than left on screen.
            if( enabledRef.update() ) {
                resetAttached();
            }
            if( !Boolean.TRUE.equals(enabledRef.get()) ) {
                return;
            }

            // Unconditionally let the annotation update since it's
            // context sensitive.  So we want to fetch the latest text
            // even if it hasn't changed in the text reference, for example.
            annotation.update(values);

            boolean moved = false;

            // Check if we need to set the color properties
            if( colorRef.update() ) {
                label.setColor(annotation.getColor());
            }
            if( shadowColorRef.update() ) {
                label.setShadowColor(annotation.getShadowColor());
            }

            if( anchorRef.update() ) {
                anchor = annotation.getAnchor();
                moved = true;
            }

            // Any value that requires resetting the position
            // just set the moved flag and call it later.
            if( fontRef.update() ) {
                resetFont();
                moved = true;
            }
            if( angleRef.update() ) {
                angleRads = (float)Math.toRadians(annotation.getAngle());
                resetAngle();
                moved = true;
            }
            if( scaleRef.update() ) {
                // Scale multiplies the font's own preferred size, so a scale of 1.5 on a font
                // preferring 24 gives 36.
                label.setFontSize(label.getFont().getPreferredSize() * annotation.getScale());
                moved = true;
            }
            if( textRef.update() ) {
                label.setText(textRef.get());
                // The size is reset to the new preferred size so the bounds measured in
                // resetPosition fit the new text.
                label.setSize(label.getPreferredSize());
                moved = true;
            }

            // Several property changes in one frame still lead to a single reposition.
            if( moved ) {
                resetPosition();
            }
        }

        protected void resetFont() {
            String font = fontRef.get();
            if( font == null ) {
                // Used when the annotation names no font.
                font = "fonts/Scriptina.fnt";
            }

            // Need to use the GuiGlobals asset manager to get the
            // special loader.
            label.setFont(GuiGlobals.getInstance().loadFont(font));
            // The size is recomputed here because each font brings its own preferred size.
            label.setFontSize(label.getFont().getPreferredSize() * annotation.getScale());
        }

        protected void resetAngle() {
            // Resetting to identity first keeps repeated calls from stacking rotations, so
            // angleRads replaces the old angle.
            label.setLocalRotation(new Quaternion());
            label.rotate(0, 0, angleRads);
        }

        protected void resetPosition() {

            if( log.isTraceEnabled() ) {
                log.trace("resetPosition()");
            }

            Vector2f guiSize = getState(GuiState.class).getGuiSize();

            // Just in case, we detach the label while we move it around
            label.removeFromParent();

            // With the label measured at the origin, the bound's center equals the offset from the
            // label's origin to its visual center. That offset is used at the end to place the
            // label.
            label.setLocalTranslation(0, 0, 0);
            label.setSize(label.getPreferredSize());
            BoundingBox box = (BoundingBox)label.getWorldBound();

            // The label returns to the GUI root only if its annotation and this state are enabled,
            // so every reposition also reapplies the enabled state.
            if( attached ) {
                resetAttached();
            }

            // Compute our desired center
            Vector2f desiredCenter = guiSize.mult(0.5f);
            // Each anchor component moves the center by up to half the screen, so -1 and 1 reach
            // the edges. On a 1280x720 GUI, an anchor of (0.5, -0.5) gives a center of (960, 180).
            desiredCenter.x += anchor.x * guiSize.x * 0.5;
            desiredCenter.y += anchor.y * guiSize.y * 0.5;

            // Check the bounds, factoring in the bounds of the label
            if( desiredCenter.x - box.getXExtent() - margin < 0 ) {
                // The clamps keep the whole rotated bounds plus the margin on screen. With a half
                // width of 100 and a margin of 10 on a 1280-wide screen, the x center stays within
                // 110..1170, so an anchor x of 1 ends at 1170.
                desiredCenter.x = box.getXExtent() + margin;
            } else if( desiredCenter.x + box.getXExtent() + margin > guiSize.x ) {
                desiredCenter.x = guiSize.x - (box.getXExtent() + margin);
            }
            if( desiredCenter.y - box.getYExtent() - margin < 0 ) {
                desiredCenter.y = box.getYExtent() + margin;
            } else if( desiredCenter.y + box.getYExtent() + margin > guiSize.y ) {
                desiredCenter.y = guiSize.y - (box.getYExtent() + margin);
            }

            Vector3f pos = new Vector3f();
            // Subtracting the bound center measured at the origin moves the label so that its
            // visual center lands on desiredCenter.
            pos.x = desiredCenter.x - box.getCenter().x;
            pos.y = desiredCenter.y - box.getCenter().y;

            label.setLocalTranslation(pos);
        }
    }
}
