package zenratia.client.ui;

import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.style.ElementId;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A help window with a title and lines of text, shown on the flat GUI
 *  while attached.  Each frame the location function gives its top left
 *  corner: from the anchor's top right corner (in the anchor's world space)
 *  when there is an anchor, else from the origin.
 */
public class HelpPopup {

    static Logger log = LoggerFactory.getLogger(HelpPopup.class);

    private Panel anchor;
    private Function<Vector3f, Vector3f> location;
    private Container window;
    private Container lines;

    public HelpPopup( Panel anchor, Function<Vector3f, Vector3f> location, String title ) {
        this.anchor = anchor;
        this.location = location;
        window = new Container(new ElementId("help.window"));
        window.addChild(new Label(title, new ElementId("window.title")));
        lines = window.addChild(new Container());
        window.addControl(new AbstractControl() {
            @Override
            protected void controlUpdate( float tpf ) {
                // Shown only while its anchor is
                window.setCullHint(anchor != null && anchor.getParent() == null ? Spatial.CullHint.Always
                                                                                 : Spatial.CullHint.Inherit);
                resetPosition();
            }

            @Override
            protected void controlRender( RenderManager rm, ViewPort vp ) {
            }
        });
    }

    public void setText( String... text ) {
        lines.clearChildren();
        for( String line : text ) {
            lines.addChild(new Label(line, new ElementId("help.label")));
        }
    }

    protected void resetPosition() {
        Vector3f corner = new Vector3f();
        if( anchor != null ) {
            corner.set(anchor.getSize().x + 10, 0, 0);
            anchor.localToWorld(corner, corner);
        }
        window.setLocalTranslation(location.apply(corner));
    }

    public void attach() {
        resetPosition();
        GuiGlobals.getInstance().getPopupState().getGuiNode().attachChild(window);
    }

    public void detach() {
        window.removeFromParent();
    }
}
