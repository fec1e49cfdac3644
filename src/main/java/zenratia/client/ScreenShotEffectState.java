/*
 * Responds to each screenshot captured by ScreenshotAppState by playing the "Quick Save" sound
 * effect and showing the captured frame as a popup. The capture is textured onto a camera-sized
 * quad together with a paper texture and a border image. Over one second it is tweened away: it
 * moves down and to the right, grows and fades out, and then the node is detached. The capture
 * listener is registered while the state is enabled and removed when it is disabled.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.SpatialTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.Tweens;

import java.util.function.Consumer;

import zenratia.client.sound.SoundState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenShotEffectState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ScreenShotEffectState.class);

    private CaptureListener listener = new CaptureListener();

    protected void initialize(Application app) {
    }

    protected void cleanup(Application app) {
    }

    protected void onEnable() {
        // Passing true makes the lookup fail if no ScreenshotAppState is attached, since there
        // would be nothing to listen to.
        getState(ScreenshotAppState.class, true).addCaptureListener(listener);
    }

    protected void onDisable() {
        // Uses the non-failing lookup so that disabling still works when the screenshot state has
        // already been removed.
        if( getState(ScreenshotAppState.class, false) != null ) {
            getState(ScreenshotAppState.class).removeCaptureListener(listener);
        }
    }

    protected void showSnap( ScreenshotAppState.CaptureInfo info ) {
        Camera cam = getApplication().getCamera();
        // The camera size sets both the image dimensions read from the output buffer and the quad
        // size, so at scale 1 the snap covers the screen.
        int w = cam.getWidth();
        int h = cam.getHeight();

        GuiGlobals globals = GuiGlobals.getInstance();
        Node snap = new Node("snap"); 

        // Build a local texture from the capture info
        Image img = new Image(Image.Format.RGBA8, w, h, info.getOutputBuffer(), ColorSpace.Linear);
        Texture texture = new Texture2D(img);
        
        // Cloned because the fade tween below writes its alpha, and the shared White constant must
        // not change.
        ColorRGBA color = ColorRGBA.White.clone();

        Material material = new Material(getApplication().getAssetManager(), "MatDefs/Mix.j3md");
        material.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        material.setColor("Color", color);
        // The border image goes in as MixMap and the paper image as ColorMap1, with the capture as
        // ColorMap2.
        material.setTexture("MixMap", globals.loadTexture("Interface/faded-border.png", false, false));
        material.setTexture("ColorMap1", globals.loadTexture("Interface/old-paper-flattened.png", false, false));
        material.setTexture("ColorMap2", texture);

        Quad mesh = new Quad(w, h);
        Geometry geom = new Geometry("snapshot", mesh);
        geom.setMaterial(material);
        snap.attachChild(geom);

        globals.getPopupState().showPopup(snap);
        
        // Ok, animate it a bit
        double animLength = 1;
        // Horizontal travel is between 10% and 60% of the width; at w = 1280 it ranges from 128 to
        // 768 pixels.
        double offset = w * 0.1 + Math.random() * w * 0.5;
                
        Vector3f start = snap.getLocalTranslation();
        // The node ends one screen height lower and 10 units further along z, while the scale
        // tween takes it to 1.5.
        Tween move = SpatialTweens.move(snap, start, start.add((float)offset, -h, 10), animLength);
        Tween scale = SpatialTweens.scale(snap, 1, 1.5f, animLength);
        Tween fade = new Tween() {
            public double getLength() {
                return animLength;
            }
            // Alpha drops linearly from 1 to 0 over animLength; returning false at the end marks
            // this tween as finished.
            public boolean interpolate( double t ) {
                if( t >= getLength() ) {
                    return false;
                }
                color.a = (float)(1.0 - t / animLength);
                return true;
            }
        };
        Tween detach = SpatialTweens.detach(snap);
        
        // The three effects run together under one smooth-step easing, and detach runs only after
        // they finish, removing the popup node.
        Tween wipe = Tweens.smoothStep(Tweens.parallel(move, fade, scale));        
        getState(AnimationState.class).add(wipe, detach);        
    }

    /**
     * An inner class so it can reach the enclosing state's getState and showSnap; the same
     * instance is added in onEnable and removed in onDisable.
     */
    private class CaptureListener implements Consumer<ScreenshotAppState.CaptureInfo> {
        public void accept( ScreenshotAppState.CaptureInfo info ) {
            log.info("Screen shot:" + info);
            // Each capture plays the sound before the snap is shown.
            getState(SoundState.class).playEffect("Quick Save");
            showSnap(info);
        }
    }
}
