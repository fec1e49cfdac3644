package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.event.DefaultMouseListener;
import com.simsilica.lemur.event.MouseEventControl;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The prompt panel shown at the bottom of the screen with the inventory,
 *  detail and block type screens: it tells what can be done there.  With
 *  autoclose (the default) a click outside the open windows returns to the
 *  game.
 */
public class UserPromptState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(UserPromptState.class);

    private Container panel;
    private Label prompt;
    private Geometry backdrop;
    private boolean disableAutoclose;

    public UserPromptState() {
        setEnabled(false);
    }

    public void setDisableAutoclose( boolean disableAutoclose ) {
        this.disableAutoclose = disableAutoclose;
    }

    public void setPrompt( String text ) {
        prompt.setText(text);
    }

    @Override
    protected void initialize( Application app ) {
        panel = new Container(new ElementId("popup"));
        prompt = panel.addChild(new Label(""));

        // Invisible, behind the windows: it gets the clicks that miss them
        backdrop = new Geometry("promptBackdrop", new Quad(1, 1));
        backdrop.setMaterial(GuiGlobals.getInstance().createMaterial(new ColorRGBA(0, 0, 0, 0), false).getMaterial());
        backdrop.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        backdrop.getMaterial().getAdditionalRenderState().setDepthWrite(false);
        MouseEventControl.addListenersToSpatial(backdrop, new DefaultMouseListener() {
            @Override
            protected void click( MouseButtonEvent event, Spatial target, Spatial capture ) {
                if( !disableAutoclose ) {
                    getState(GameSessionState.class, true).trigger(GameSessionState.T_RETURN_TO_GAME);
                }
            }
        });
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The backdrop lies behind the 3D GUI's windows and beyond the screen's edges
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        backdrop.setLocalScale(screen.x * 3, screen.y * 3, 1);
        backdrop.setLocalTranslation(-screen.x, -screen.y, -500);
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(backdrop);

        Vector3f pref = panel.getPreferredSize();
        panel.setLocalTranslation((screen.x - pref.x) * 0.5f, pref.y + 10, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(panel);
    }

    @Override
    protected void onDisable() {
        backdrop.removeFromParent();
        panel.removeFromParent();
    }
}
