package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.ZenratiaConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Where the overlays are set: the startup setting "overlays" keeps them as
 *  a JSON list (see Overlay for the fields, each optional).  Without the
 *  setting there is one overlay showing the coordinate and the world time.
 *  While this state is enabled its overlays are annotations in the
 *  ScreenAnnotationsState; disabling it removes them.
 */
public class OverlaySettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(OverlaySettingsState.class);

    public static final String OVERLAYS_SETTING = "overlays";

    private List<ScreenAnnotation> annotations = new ArrayList<>();

    public OverlaySettingsState() {
    }

    @Override
    protected void initialize( Application app ) {
        Object setting = ZenratiaConfig.getInstance().getStartupSetting(OVERLAYS_SETTING, null);
        Overlay[] overlays = setting == null ? new Overlay[] { new Overlay() }
                           : ZenratiaConfig.fromJson(ZenratiaConfig.toJson(setting), Overlay[].class);
        for( Overlay overlay : overlays ) {
            ScreenAnnotation annotation = new ScreenAnnotation(overlay.value);
            annotation.setEnabled(overlay.enabled);
            annotation.setFont(overlay.font);
            annotation.setAngle(overlay.angle);
            annotation.setScale(overlay.scale);
            annotation.setColor(overlay.color);
            annotation.setShadowColor(overlay.shadowColor);
            annotation.setAnchor(overlay.anchor);
            annotations.add(annotation);
        }
        log.info("Overlays:" + annotations);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ScreenAnnotationsState screen = getState(ScreenAnnotationsState.class, true);
        for( ScreenAnnotation annotation : annotations ) {
            screen.addAnnotation(annotation);
        }
    }

    @Override
    protected void onDisable() {
        ScreenAnnotationsState screen = getState(ScreenAnnotationsState.class, true);
        for( ScreenAnnotation annotation : annotations ) {
            screen.removeAnnotation(annotation);
        }
    }

    /**
     *  One overlay as the settings keep it, with its defaults.
     */
    static class Overlay {
        String value = "{coordinate}\n{time}";
        boolean enabled = true;
        String font;
        float angle;
        float scale = 1;
        ColorRGBA color = new ColorRGBA(ColorRGBA.White);
        ColorRGBA shadowColor = new ColorRGBA(ColorRGBA.Black);
        Vector2f anchor = new Vector2f(0, 1);
    }
}
