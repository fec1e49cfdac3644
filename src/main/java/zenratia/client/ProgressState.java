/*
 * Shows a modal progress popup that holds a TrackerView and a rotating splash image, and keeps it
 * open while at least one requester holds it. Public calls from any thread go through runOnRender,
 * which runs them at once on the thread that called initialize, or otherwise queues them on the
 * application. update counts imageTime down to step through splashImages and notices new splash
 * values through the versioned holder. When the image changes, it fades the previous icon out over
 * one second while the new one shows.
 */
package zenratia.client;

import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.ColoredComponent;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.progress.view.TrackerView;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    private Container progressWindow;
    private Label splashLabel;
    private TrackerView trackerView;
    /**
     * splash holds the current image path; splashRef lets update notice each change made by
     * pickImage or setSplash, including a change to null, which hides the label.
     */
    private VersionedHolder<String> splash;
    private VersionedReference<String> splashRef;

    private List<String> splashImages = new ArrayList<>();
    private int nextSplashIndex = 0;
    /**
     * Seconds each splash image stays up before pickImage moves on to the next one.
     */
    private float imageDuration = 8;
    private float imageTime = 0;
    /**
     * The previous splash icon is kept as an extra label component while it fades; fade is its
     * remaining alpha, counting down from 1 by one unit per second.
     */
    private GuiComponent lastIcon;
    private float fade = 0;
    /**
     * Half-transparent black drawn behind the modal popup.
     */
    private ColorRGBA background = new ColorRGBA(0,0,0,0.5f);
    private long lastEnableTime;

    private Thread renderThread;
    /**
     * Objects currently holding the view open; because this is a set, opening twice with the same
     * requester needs only one release.
     */
    private Set<Object> requesters = new HashSet<>();

    /**
     * Starts disabled so that attaching the state shows nothing until openView enables it.
     */
    public ProgressState() {
        setEnabled(false);
    }

    /**
     * Runs on the render thread so update never sees the list mid-change; restarting at index 0
     * with imageTime 0 makes the next update drop below zero and pick the first entry.
     */
    public void setSplashImages( List<String> s ) {
        runOnRender( ()->{
                splashImages.clear();
                splashImages.addAll(s);
                nextSplashIndex = 0;
                imageTime = 0;
            } );
    }

    public void openView( Object requester ) {
        openView(requester, null);
    }

    /**
     * Text may be null; it is passed on unchanged as the tracker's default text.
     */
    public void openView( Object requester, String text ) {
        runOnRender( ()->{
                log.info("openView(" + requester + ", " + text + ")");
                requesters.add(requester);
                setText(text);
                setEnabled(true);
            } );
    }

    public void releaseView( Object requester ) {
        runOnRender( ()->{
                log.info("releaseView(" + requester + ")");
                requesters.remove(requester);
                // The view closes only when the last requester is released; releasing an unknown
                // requester just re-checks the set.
                setEnabled(!requesters.isEmpty());
            } );
    }

    public void setText( String text ) {
        runOnRender( ()->{
                trackerView.setDefaultText(text);
            });
    }
 
    public void setSplash( String splash ) {
        runOnRender( ()->{
                log.info("setSplash(" + splash + ")  lastIcon:" + lastIcon);
                this.splash.updateObject(splash);
                // Reset the image time
                imageTime = imageDuration;
                // Clearing the icon first means update finds no current icon to keep as lastIcon,
                // so an explicit splash replaces the old one without a fade.
                splashLabel.setIcon(null);
                
                // When the splash is one of the rotation images, automatic picking continues after
                // it; with three images and index 2, the next pick wraps to index 0.
                int index = splashImages.indexOf(splash);
                if( index >= 0 ) {
                    nextSplashIndex = index + 1;
                    if( nextSplashIndex >= splashImages.size() ) {
                        nextSplashIndex = 0;
                    }
                }
                
                // Also drops any icon still fading from an earlier change.
                clearLastIcon();
            } );
    }
    
    public boolean isRenderThread() {
        return Thread.currentThread() == renderThread;
    } 

    /**
     * renderThread is set only in initialize, so every call made before then is queued rather than
     * run directly.
     */
    protected void runOnRender( Runnable r ) {    
        if( isRenderThread() ) {
            r.run();
        } else {
            getApplication().enqueue(r);
        }
    } 

    /**
     * Unlike the other setters, this calls trackerView directly on the calling thread, and
     * trackerView exists only after initialize.
     */
    public void setMainThreadFilter( Predicate<Thread> filter ) {
        trackerView.setMainThreadFilter(filter);
    }
   
    protected void initialize(Application app) {
        // The thread running initialize is taken as the render thread for runOnRender.
        this.renderThread = Thread.currentThread();
        
        splash = new VersionedHolder<>(null);
        splashRef = splash.createReference();
        
        progressWindow = new Container(new BorderLayout(), new ElementId("popup"));
        progressWindow.setLocalScale(1.5f);
        // The label starts empty and is added to the window only by update, once a splash path is
        // set.
        splashLabel = new Label("");
        splashLabel.setFontSize(1f);
        splashLabel.setText(null);
        splashLabel.setInsets(new Insets3f(5, 5, -5, 5));

        trackerView = progressWindow.addChild(new TrackerView(), BorderLayout.Position.South);
        trackerView.setExpandOnly(true);

        // This runs on the render thread, so the resulting setSplashImages call applies
        // immediately.
        loadDefaultSplashImages();
    }

    protected void cleanup(Application app) {
    }

    protected void onEnable() {
        log.info("onEnable()");
        
        getState(GuiState.class).center(progressWindow);
        GuiGlobals.getInstance().getPopupState().showModalPopup(progressWindow, background);
         
        long enableTime = System.currentTimeMillis();
        // Re-enabling within 1000 ms keeps the current image and timer, so a quick close and
        // reopen does not switch splash; lastEnableTime moves only when this gap is exceeded.
        if( enableTime > lastEnableTime + 1000 ) {
            // More than a second since the last enable
            // pick a new image for splash and reset the timer
            lastEnableTime = enableTime;
            // Zero makes the next update fall below zero and pick an image at once.
            imageTime = 0;
            clearLastIcon();
        }
    }

    protected void onDisable() {
        log.info("onDisable()");
        GuiGlobals.getInstance().getPopupState().closePopup(progressWindow);
    }

    @Override    
    public void update( float tpf ) {
        imageTime -= tpf;
        if( log.isDebugEnabled() ) {
            log.debug("imageTime:" + imageTime + "  fade:" + fade);
        }
        // On expiry the timer restarts at imageDuration and the next image goes into the splash
        // holder, which the splashRef check below applies in the same frame.
        if( imageTime < 0 ) {
            imageTime = imageDuration;
            pickImage();
        }
        // Alpha falls linearly from 1 to 0 over one second of frame time, and then the old icon is
        // removed.
        if( lastIcon instanceof ColoredComponent ) {
            fade -= tpf;
            if( fade < 0 ) {
                clearLastIcon();
            } else {
                ((ColoredComponent)lastIcon).setAlpha(fade);
            }
        } 
        // A null splash removes the label from the window; any other value replaces the label's
        // icon with a fresh centered IconComponent.
        if( splashRef.update() ) {
            String s = splash.getObject();
            if( s == null ) {
                splashLabel.setIcon(null);
                progressWindow.removeChild(splashLabel);
            } else {
                // If anything was here before then keep it so we can fade it out
                lastIcon = splashLabel.getIcon();
                IconComponent icon = new IconComponent(s);
                icon.setVAlignment(VAlignment.Center);
                icon.setHAlignment(HAlignment.Center);
                splashLabel.setIcon(icon);
                progressWindow.addChild(splashLabel);
                // The old icon is added back as a separate component of the label's control, so it
                // keeps drawing alongside the new one while update fades it.
                if( lastIcon instanceof ColoredComponent ) {
                    splashLabel.getControl(GuiControl.class).addComponent(lastIcon);
                    fade = 1;
                }                
            } 
        } 
        
        // Re-centering every frame keeps the window centered as the icon or tracker size changes.
        getState(GuiState.class).center(progressWindow);
    }

    protected void loadDefaultSplashImages() {
        // The index is a classpath resource that lists one image name per line.
        URL u = getClass().getResource("/Splash/splash.index");        
        if( u == null ) {
            // Don't see a splash index file
            log.warn("No splash index found.");
            return;
        }   
        
        try {
            List<String> names = Resources.readLines(u, StandardCharsets.UTF_8);
            
            List<String> resources = new ArrayList<>();
            for( String s : names ) {
                // Names become asset paths under Splash/; for example, a line "a.png" becomes
                // "Splash/a.png".
                resources.add("Splash/" + s);
            }
            
            // Shuffle them!
            Collections.shuffle(resources);
 
            setSplashImages(resources);
        } catch( IOException e ) {
            // On a read error the list is left as it was, so no splash appears if it was empty.
            log.error("Error loading:" + u, e);
        }   
    }
    
    protected void pickImage() {
        // With no images, the splash value stays unchanged.
        if( splashImages.isEmpty() ) {
            return;
        }
        
        // The post-increment returns the current slot and then advances; with three images, i=2
        // sets nextSplashIndex to 3, which wraps to 0.
        int i = (nextSplashIndex++); 
        if( nextSplashIndex >= splashImages.size() ) {
            nextSplashIndex = 0;
        }
        splash.updateObject(splashImages.get(i));
        log.info("pickImage picked:" + splashImages.get(i));
    } 
    
    protected void clearLastIcon() {
        if( lastIcon == null ) {
            return;
        }
        log.info("clearing last icon");
        // Removes the extra component that update added to the label's control for fading.
        splashLabel.getControl(GuiControl.class).removeComponent(lastIcon);
        lastIcon = null;
    }

}
