package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.post.Filter;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.CartoonEdgeFilter;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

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
    private PortalBlindness portalBlindness = new PortalBlindness();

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
     *  The filter the vision effects drive.  It exists from construction and
     *  starts disabled.
     */
    public PortalBlindness getPortalBlindness() {
        return portalBlindness;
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
        fpp.addFilter(portalBlindness);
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
     *  The filter that fades out what the player can't see through a portal:
     *  by the scene depth, a pixel at the eye is blinded by the fade minimum,
     *  one at the fade distance or beyond is blinded fully, and alpha scales
     *  the whole (0 shows the scene as it is).
     */
    public static class PortalBlindness extends Filter {

        private float fadeDistance;
        private float fadeMinimum;
        private float alpha = 1;
        private Camera cam;

        public PortalBlindness() {
            super("PortalBlindness");
            setEnabled(false);
        }

        public void setAlpha( float alpha ) {
            this.alpha = alpha;
            setParam("Alpha", alpha);
        }

        public float getAlpha() {
            return alpha;
        }

        public void setFadeDistance( float distance ) {
            this.fadeDistance = distance;
            setParam("FadeDistance", distance);
        }

        public float getFadeDistance() {
            return fadeDistance;
        }

        public void setFadeMinimum( float minimum ) {
            this.fadeMinimum = minimum;
            setParam("FadeMinimum", minimum);
        }

        public float getFadeMinimum() {
            return fadeMinimum;
        }

        private void setParam( String name, float value ) {
            if( material != null ) {
                material.setFloat(name, value);
            }
        }

        @Override
        protected boolean isRequiresDepthTexture() {
            return true;
        }

        @Override
        protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
            cam = vp.getCamera();
            material = new Material(assets, "MatDefs/PortalBlindness.j3md");
            material.setFloat("Alpha", alpha);
            material.setFloat("FadeDistance", fadeDistance);
            material.setFloat("FadeMinimum", fadeMinimum);
        }

        @Override
        protected void preFrame( float tpf ) {
            // The camera's near and far planes can change after the filter starts
            material.setVector2("FrustumNearFar", new Vector2f(cam.getFrustumNear(), cam.getFrustumFar()));
        }

        @Override
        protected Material getMaterial() {
            return material;
        }
    }
}
