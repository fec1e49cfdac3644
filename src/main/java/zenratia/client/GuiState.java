package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The flat 2D GUI: a root node under the application's GUI node,
 *  the size of the screen in GUI units, centering of windows and
 *  the error popup.
 */
public class GuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GuiState.class);

    /**
     *  At most this many stack lines are shown in an error popup.
     */
    private static final int MAX_TRACE_LINES = 10;

    private Node guiRoot = new Node("GuiState.root");

    /**
     *  The GUI root is not scaled: one GUI unit is one pixel.
     */
    private float standardScale = 1;

    public GuiState() {
    }

    public Node getGuiRoot() {
        return guiRoot;
    }

    /**
     *  The current screen size in GUI units.
     */
    public Vector2f getGuiSize() {
        Camera cam = getApplication().getCamera();
        return new Vector2f(cam.getWidth(), cam.getHeight());
    }

    public float getStandardScale() {
        return standardScale;
    }

    /**
     *  Places the panel (with its own scale) in the middle of the screen.
     *  Lemur panels hang down from their origin, so y is the top edge.
     *  The panel's z is kept.
     */
    public void center( Panel panel ) {
        Vector2f screen = getGuiSize();
        Vector3f pref = panel.getPreferredSize().mult(panel.getLocalScale());
        float z = panel.getLocalTranslation().z;
        panel.setLocalTranslation(screen.x * 0.5f - pref.x * 0.5f,
                                  screen.y * 0.5f + pref.y * 0.5f,
                                  z);
    }

    /**
     *  Shows a modal popup with the title and message.  When a throwable is
     *  given, the top of its stack trace is shown below the message.
     */
    public void showError( String title, String msg, Throwable t ) {
        log.error("showError(" + title + ", " + msg + ")", t);
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        if( t != null ) {
            text.append("\n\n").append(t);
            StackTraceElement[] trace = t.getStackTrace();
            int count = Math.min(trace.length, MAX_TRACE_LINES);
            for( int i = 0; i < count; i++ ) {
                text.append("\n    at ").append(trace[i]);
            }
            if( trace.length > count ) {
                text.append("\n    ...");
            }
        }
        getState(OptionPanelState.class, true).show(title, text.toString());
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(guiRoot);
    }

    @Override
    protected void onDisable() {
        guiRoot.removeFromParent();
    }
}
