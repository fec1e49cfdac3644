package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.simsilica.lemur.event.PickState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A 3D GUI layer: a root node seen through its own perspective camera,
 *  drawn over the world and under the flat GUI.  The camera is placed so
 *  that at z = 0 one unit is one pixel and (0, 0) is the lower left corner
 *  of the screen, like the flat GUI, under a white ambient light.  Lemur picks the root as part of its
 *  GUI layer.
 */
public class PerspectiveGuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PerspectiveGuiState.class);

    private float fieldOfView = 45;
    private Node root = new Node("PerspectiveGuiState.root");
    private Camera cam;
    private ViewPort viewPort;

    public PerspectiveGuiState() {
        // Lit materials placed here (the clothing designer's paper) show their own colours
        root.addLight(new AmbientLight());
    }

    public Node getRoot() {
        return root;
    }

    /**
     *  The screen size, which is also the size of the z = 0 plane in
     *  root units.
     */
    public Vector2f getGuiSize() {
        return new Vector2f(cam.getWidth(), cam.getHeight());
    }

    /**
     *  Returns where the world location in the root's space shows up on the
     *  screen, in flat GUI coordinates (z is 0).
     */
    public Vector3f getGuiLocation( Vector3f world ) {
        Vector3f screen = cam.getScreenCoordinates(world);
        return new Vector3f(screen.x, screen.y, 0);
    }

    protected void resetCamera() {
        float w = cam.getWidth();
        float h = cam.getHeight();
        // Far enough back that the screen height just fills the view at z = 0
        float distance = (h * 0.5f) / FastMath.tan(fieldOfView * 0.5f * FastMath.DEG_TO_RAD);
        cam.setFrustumPerspective(fieldOfView, w / h, 1, distance + 1000);
        cam.setLocation(new Vector3f(w * 0.5f, h * 0.5f, distance));
        cam.lookAt(new Vector3f(w * 0.5f, h * 0.5f, 0), Vector3f.UNIT_Y);
    }

    @Override
    protected void initialize( Application app ) {
        Camera main = app.getCamera();
        cam = new Camera(main.getWidth(), main.getHeight());
        resetCamera();

        // A main view renders after the world's viewport and before the
        // GUI post views.
        viewPort = app.getRenderManager().createMainView("PerspectiveGui", cam);
        viewPort.setClearFlags(false, true, false);
        viewPort.attachScene(root);
        viewPort.setEnabled(false);
    }

    @Override
    protected void cleanup( Application app ) {
        app.getRenderManager().removeMainView(viewPort);
    }

    @Override
    protected void onEnable() {
        viewPort.setEnabled(true);
        getState(PickState.class, true).addCollisionRoot(root, viewPort, PickState.PICK_LAYER_GUI);
    }

    @Override
    protected void onDisable() {
        getState(PickState.class, true).removeCollisionRoot(root);
        viewPort.setEnabled(false);
    }

    @Override
    public void update( float tpf ) {
        Camera main = getApplication().getCamera();
        if( main.getWidth() != cam.getWidth() || main.getHeight() != cam.getHeight() ) {
            cam.resize(main.getWidth(), main.getHeight(), false);
            resetCamera();
        }
        root.updateLogicalState(tpf);
    }

    @Override
    public void render( RenderManager rm ) {
        root.updateGeometricState();
    }
}
