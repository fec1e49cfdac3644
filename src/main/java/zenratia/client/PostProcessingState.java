package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.CartoonEdgeFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the game's FilterPostProcessor on the main viewport and the
 *  filters in it.  The hand-drawn look is an outline filter that is
 *  switched on and off on request.  (It stays in the processor: a filter
 *  that has never been rendered can't be removed from it.)
 */
public class PostProcessingState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PostProcessingState.class);

    private FilterPostProcessor fpp;
    private CartoonEdgeFilter outline;
    private boolean handDrawn = false;

    public PostProcessingState() {
    }

    public void setHandDrawn( boolean handDrawn ) {
        if( this.handDrawn == handDrawn ) {
            return;
        }
        log.info("setHandDrawn(" + handDrawn + ")");
        this.handDrawn = handDrawn;
        if( isInitialized() ) {
            outline.setEnabled(handDrawn);
        }
    }

    public boolean isHandDrawn() {
        return handDrawn;
    }

    /**
     *  The portal blindness effect belongs to the vision effects, which are
     *  not joined yet.
     */
    public PortalBlindness getPortalBlindness() {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    protected void initialize( Application app ) {
        fpp = new FilterPostProcessor(app.getAssetManager());
        // The processor's buffers must match the screen's multisampling
        int samples = app.getContext().getSettings().getSamples();
        if( samples > 0 ) {
            fpp.setNumSamples(samples);
        }

        outline = new CartoonEdgeFilter();
        outline.setEdgeColor(new ColorRGBA(0.2f, 0.15f, 0.1f, 1));
        outline.setEnabled(handDrawn);
        fpp.addFilter(outline);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getApplication().getViewPort().addProcessor(fpp);
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().removeProcessor(fpp);
    }

    /**
     *  The filter that fades out what the player can't see through a portal.
     */
    public static class PortalBlindness {

        public boolean isEnabled() {
            throw new UnsupportedOperationException("not yet joined");
        }

        public void setEnabled( boolean enabled ) {
            throw new UnsupportedOperationException("not yet joined");
        }

        public void setAlpha( float alpha ) {
            throw new UnsupportedOperationException("not yet joined");
        }

        public void setFadeDistance( float distance ) {
            throw new UnsupportedOperationException("not yet joined");
        }

        public void setFadeMinimum( float minimum ) {
            throw new UnsupportedOperationException("not yet joined");
        }
    }
}
