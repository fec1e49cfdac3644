package zenratia.client.net.character;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A 3D view drawn over the GUI in a screen rectangle, showing the
 *  character being edited.  Its root holds a model about 2 units tall
 *  standing at the origin.  It starts disabled; the character editor
 *  enables it while a page shows the view.  Dragging over the view with the
 *  left mouse button turns the root: the lobby is a modal popup whose
 *  blocker takes the mouse buttons from the input mapper.
 */
public class CharacterViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterViewState.class);

    private final Node root = new Node("CharacterViewRoot");
    private final Vector3f pos = new Vector3f();
    private final Vector3f size = new Vector3f(400, 600, 0);
    private final Geometry dragArea = new Geometry("CharacterViewDrag", new Quad(1, 1));
    private Camera cam;
    private ViewPort viewPort;

    public CharacterViewState() {
        setEnabled(false);
    }

    public Node getRoot() {
        return root;
    }

    /**
     *  Sets the lower left corner and the size of the view in screen pixels.
     */
    public void setPosition( Vector3f pos, Vector3f size ) {
        this.pos.set(pos);
        this.size.set(size);
        if( cam != null ) {
            resetCamera();
        }
        Node gui = GuiGlobals.getInstance().getPopupState().getGuiNode();
        dragArea.setLocalTranslation(gui.worldToLocal(pos.add(0, 0, size.z + 1), null));
        dragArea.setLocalScale(gui.worldToLocal(pos.add(size), null).subtractLocal(dragArea.getLocalTranslation()).setZ(1));
    }

    protected void resetCamera() {
        float w = cam.getWidth();
        float h = cam.getHeight();
        cam.setViewPort(pos.x / w, (pos.x + size.x) / w, pos.y / h, (pos.y + size.y) / h);
        cam.setFrustumPerspective(30, size.x / size.y, 0.1f, 100);
    }

    @Override
    protected void initialize( Application app ) {
        cam = app.getCamera().clone();
        cam.setLocation(new Vector3f(0, 1, 5));
        cam.lookAt(new Vector3f(0, 0.9f, 0), Vector3f.UNIT_Y);
        resetCamera();
        dragArea.setMaterial(GuiGlobals.getInstance().createMaterial(new ColorRGBA(0, 0, 0, 0), false).getMaterial());
        dragArea.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        CursorEventControl.addListenersToSpatial(dragArea, new DragListener());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        viewPort = getApplication().getRenderManager().createPostView("Character View", cam);
        viewPort.setClearFlags(false, true, true);
        viewPort.attachScene(root);
        GuiGlobals.getInstance().getPopupState().getGuiNode().attachChild(dragArea);
    }

    @Override
    protected void onDisable() {
        getApplication().getRenderManager().removePostView(viewPort);
        dragArea.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        root.updateLogicalState(tpf);
    }

    @Override
    public void render( RenderManager rm ) {
        root.updateGeometricState();
    }

    private class DragListener extends DefaultCursorListener {
        private float lastX;

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            lastX = event.getX();
            event.setConsumed();
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            if( capture != null ) {
                root.rotate(0, (event.getX() - lastX) * FastMath.DEG_TO_RAD, 0);
                lastX = event.getX();
            }
        }
    }
}
