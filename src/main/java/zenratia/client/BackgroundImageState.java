/*
 * Shows a GUI label whose icon cycles through a fixed list of image paths, fading the previous
 * image's alpha from 1 to 0 while the next image sits in the label's icon. Enabling builds the
 * label and the frame list, update counts the fade down and moves to the next frame, and disabling
 * tears it all down. fadeOut animates the label away and then disables the state through a method
 * called by name.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.PanelTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Presents a background image that periodically cross-fades
 *  to the next one.
 */
public class BackgroundImageState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BackgroundImageState.class);

    private Label label;
    private List<String> frames = new ArrayList<String>();
    /**
     * Length of each cross-fade in seconds, since update subtracts tpf; 60 means the image changes
     * once a minute.
     */
    private float fadeInterval = 60;
    /**
     * Seconds left in the current fade; it counts down from fadeInterval, and a negative value
     * moves to the next frame.
     */
    private float fadeTime = 0;
    private int currentIndex = 0;
    private String currentFrame;
    /**
     * The previously shown icon, kept as an extra component on the label while its alpha fades;
     * null before the first transition and after disable.
     */
    private IconComponent lastFrame;

    /**
     * Starts disabled, so nothing is built until fadeIn or some other caller enables the state.
     */
    public BackgroundImageState() {
        setEnabled(false);
    }

    /**
     * fadeOut reaches this method by name through Tweens.callMethod, so renaming it breaks the
     * fade-out.
     */
    protected void testEnabled(boolean enabled) {
        log.info("testEnabled(" + enabled + ")");
        super.setEnabled(enabled);
    }

    public void fadeIn( double time ) {
        testEnabled(true);
    }

    /**
     * Fades the label's alpha from 1 to 0 over time seconds and then disables the state, which
     * runs onDisable; if no label was ever built there is nothing to fade.
     */
    public void fadeOut( double time ) {
        if( label == null ) {
            // Not enabled or anything
            return;
        } 
        getState(AnimationState.class)
                                .add( PanelTweens.fade(label, 1f, 0f, time),
                                      Tweens.callMethod(this, "testEnabled", false)
                                     );
    }

    @Override
    protected void initialize(Application app) {
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        GuiState guiState = getState(GuiState.class, true);
      
        // onDisable clears this list, so enabling again adds the two paths again without
        // duplicates.
        frames.add("/Interface/night-blur.jpg");
        frames.add("/Interface/day-blur.jpg");
 
        label = new Label("");
        label.setFontSize(1);
        label.setText(null);
        // Placed at the top edge of the GUI and moved back one unit in z, behind elements at z 0.
        label.setLocalTranslation(0, guiState.getGuiSize().y, 0);    
        label.move(0, 0, -1);              
        Node gui = guiState.getGuiRoot();
        gui.attachChild(label); 
        
        // Showing frame 0 and then calling nextFrame starts a cross-fade at once: the first
        // setFrame finds no icon, so only the second one produces a lastFrame and sets fadeTime.
        currentIndex = 0;
        setFrame(frames.get(currentIndex));
        nextFrame();
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        label.removeFromParent();
        frames.clear();
        currentFrame = null;
        lastFrame = null;
        label = null;
    }

    /**
     * With fadeInterval 60, after 45 seconds fadeTime is 15 and the old frame's alpha is
     * smoothStep(0, 60, 15) = 0.15625.
     */
    @Override
    public void update(float tpf) {
        fadeTime -= tpf;
        if( fadeTime < 0 ) {
            // Then our fade is complete, go to the next frame
            nextFrame();
            // The alpha update is skipped for this frame because setFrame has already reset
            // fadeTime and set the new lastFrame's alpha to 1.
            return;
        }
        float alpha = smoothStep(0, fadeInterval, fadeTime);
        lastFrame.setAlpha(alpha);
     }

    /**
     * Clamps value to [min, max], maps it to t in 0..1 and returns 3t² - 2t³; for example, value
     * 30 of 60 gives t 0.5 and a result of 0.5.
     */
    protected float smoothStep( float min, float max, float value ) {
        if( value < min ) return 0;
        if( value > max ) return 1;

        float t = (value - min) / (max - min);

        return t * t * (3 - 2 * t);
    }

    protected void nextFrame() {
        // Wraps around the list, so with two frames the index goes 0, 1, 0; an empty list makes
        // the modulo throw.
        currentIndex = (currentIndex + 1) % frames.size();
        setFrame(frames.get(currentIndex));
    }

    protected void setFrame( String frame ) {
        log.info("setFrame(" + frame + ") lastFrame:" + lastFrame);
        // The comparison is by reference, so only the same String object counts as the current
        // frame.
        if( frame == currentFrame ) {
            // Already have that frame
            log.info("Already have this frame:" + frame);
            return;
        }
        
        // The frame that was fading is dropped, so only one old image stays on the label.
        if( lastFrame != null ) {
            log.info("removing last frame:" + lastFrame);
            label.getControl(GuiControl.class).removeComponent(lastFrame);
        }

        // Move current frame down              
        lastFrame = (IconComponent)label.getIcon();
 
        // Install new frame on top
        currentFrame = frame; 
        IconComponent newFrame = new IconComponent(frame);
        newFrame.setVAlignment( VAlignment.Center );
        newFrame.setHAlignment( HAlignment.Center );
        label.setIcon(newFrame);
        log.info("new frame:" + newFrame); 

        if( lastFrame != null ) {
            log.info("adding last frame:" + lastFrame);
            // Then re-attach to the bottom
            label.getControl(GuiControl.class).addComponent(lastFrame);
            // A fade starts only when there was a previous icon; the first frame is shown without
            // one.
            fadeTime = fadeInterval;
            lastFrame.setAlpha(1);
        }
        for( GuiComponent c : label.getControl(GuiControl.class).getComponents() ) {
            log.info("  c:" + c);
        }
        log.info("lastFrame:" + lastFrame);
    }
}
