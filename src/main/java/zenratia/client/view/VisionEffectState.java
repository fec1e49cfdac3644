/*
 * Plays client-side vision effects on the player's avatar, driven by the VisionEffect component on
 * the avatar entity. Each frame, update() applies component changes: setVisionEffect looks the
 * effect up by its index and calls setEffect, which aborts or stops the running Effect before
 * starting the new one. PortalBlindness, the one registered effect, widens the post-processing
 * fade distance step by step as world view, terrain and far terrain fill in around the avatar.
 * Once it reaches the fog distance, it asks the session to run clearPortalBlindness. Status text
 * goes into a versioned holder and also to MessageState, and update() shows or hides a centred
 * label when that text changes.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.PanelTweens;
import com.simsilica.lemur.anim.TweenAnimation;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.state.MessageState;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PostProcessingState;
import zenratia.client.net.ConnectionState;
import zenratia.es.VisionEffect;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisionEffectState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(VisionEffectState.class);

    private EntityData ed;
    private AvatarState avatar;
    private PostProcessingState post;
    private AnimationState animation;
    private WorldViewState worldView;
    private TerrainState terrain;
    private FarTerrainState farTerrain;
    private GameSession session;
    private FogSettings fogSettings;
    
    /**
     * Watched so that applyChanges in update() reports changes to the avatar's VisionEffect.
     */
    private WatchedEntity self;
    private VisionEffect visionEffect;
    private Effect currentEffect;
    
    /**
     * Maps the index from a VisionEffect component to the Effect that plays it.
     */
    private Map<Integer,Effect> effectIndex = new HashMap<>();
    
    private Label statusMessageLabel;
    /**
     * Written by statusMessage and read by updateStatus. The reference lets update() redo the
     * label only after a change.
     */
    private VersionedHolder<String> statusMessage = new VersionedHolder<>(null);
    private VersionedReference<String> statusMessageRef = statusMessage.createReference();
    
    /**
     * When true, the post-processing effect is not enabled, but distances and messages still
     * advance.
     */
    private boolean hidePortalBlindness = false;
    
    public VisionEffectState() {
    }

    protected void initialize( Application app ) {
        // Every state looked up with true must already be attached. EnvironmentState is looked up
        // without that flag.
        this.ed = getState(ConnectionState.class, true).getEntityData();
        this.avatar = getState(AvatarState.class, true);
        this.post = getState(PostProcessingState.class, true);
        this.animation = getState(AnimationState.class, true);
        this.worldView = getState(WorldViewState.class, true);
        this.terrain = getState(TerrainState.class, true);
        this.farTerrain = getState(FarTerrainState.class, true);
        this.session = getState(GameSessionState.class, true).getGameSession();
 
        EntityId avatarId = avatar.getAvatarId();
        this.self = ed.watchEntity(avatarId, VisionEffect.class);
        
        this.fogSettings = getState(EnvironmentState.class).getFogSettings();
        
        // Portal blindness is registered under effect index 1
        effectIndex.put( 1, new PortalBlindness() );
        // Applies any effect the avatar already has when this state starts.
        setVisionEffect(self.get(VisionEffect.class));
        
        this.statusMessageLabel = new Label( "", new ElementId("screen.status.label") );
    }

    protected void cleanup( Application app ) {
        self.release();
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    protected void statusMessage( String msg ) {
        log.info( "statusMessage(" + msg + ")" );
        
        // Also post non-null messages to the message state.
        if( msg != null ) {
            // Null means "clear the label", so only real messages reach the message log.
            getState(MessageState.class).addMessage("" + msg, ColorRGBA.Pink);
        }
        
        statusMessage.setObject(msg);
    }
 
    protected void updateStatus() {
        // A null message detaches the label instead of showing empty text.
        if( statusMessage.getObject() == null ) {
            statusMessageLabel.removeFromParent();
            return;
        }
        statusMessageLabel.setText("" + statusMessage.getObject());
        
        Vector3f pref = statusMessageLabel.getPreferredSize();
        
        Vector2f guiSize = getState(GuiState.class).getGuiSize();
        // Centred horizontally; for example, a 1280-wide GUI and a 200-wide label give x=540. The
        // label sits its own height plus 60 above the bottom.
        statusMessageLabel.setLocalTranslation(guiSize.x * 0.5f - pref.x * 0.5f, 60 + pref.y, 10);
        // Restores full opacity, since PortalBlindness.stop may have faded the label to zero.
        statusMessageLabel.setAlpha(1);
        
        getState(GuiState.class).getGuiRoot().attachChild(statusMessageLabel);
    }

    public void update( float tpf ) {
        if( self.applyChanges() ) {
            setVisionEffect(self.get(VisionEffect.class));
        }
        if( currentEffect != null ) {
            currentEffect.update(tpf);
        }
        if( statusMessageRef.update() )
            updateStatus();
        }

    protected void setEffect( Effect effect, VisionEffect visionEffect  ) {
        log.info( "setEffect(" + effect + ")" );
        if( currentEffect != null ) {
            if( effect != null ) {
                // We are starting a new effect while one is going... restore everything
                // to normal immediately.
                currentEffect.abort();
            } else {
                // normal stop
                currentEffect.stop();
            }
        }
        // Re-applying the same PortalBlindness instance aborts it and then starts it again with
        // the new component's values.
        currentEffect = effect;
        if( currentEffect != null ) {
            currentEffect.start(visionEffect);
        }
    }

    protected void setVisionEffect( VisionEffect visionEffect ) {
        this.visionEffect = visionEffect;
        // A null component or an unregistered index gives a null effect, which stops the running
        // one normally.
        setEffect(getEffect(visionEffect), visionEffect);
        }

    protected Effect getEffect( VisionEffect visionEffect ) {
        if( visionEffect == null ) { 
            return null;
        }
        Effect result = effectIndex.get(visionEffect.getIndex());
        // An unknown index is only logged; the caller still receives null.
        if( result == null ) {
            log.warn("No effect registered for:" + visionEffect);
        }
        return result;        
        }

    protected interface Effect {
        public void start( VisionEffect effect );
        public void update( float tpf );
        public void stop();
        public void abort();
        }

    protected class PortalBlindness implements Effect {
        private Vec3d startPos;
        private boolean moved;
        /**
         * Seconds that must pass after start before the fade begins. start resets it to 3, and it
         * goes negative as time runs.
         */
        private float leadTime = 5;
        /**
         * Countdown of at most one second that spaces out progress logging and distance checks.
         */
        private float checkTime = 1;
        private double maxDist;
        /**
         * Each flag drops to false once its view's blank distance reaches its radius, so getDist
         * moves on to the next view.
         */
        private boolean checkWorld;
        private boolean checkTerrain;
        private boolean checkFar;                

        /**
         * Fade distance now applied, the goal it moves toward, and the step added each frame.
         */
        private double currentDist;
        private double targetDist;
        private double deltaDist;
        
        private TweenAnimation shutdown;
        
        /**
         * Set back to 0 in start; the two messages move it to 1 and then 2, in that order.
         */
        private int status = 0; // 0 = nothing yet, blindness not yet explained, 1 = explained once, 2 = explained twice
        
    public PortalBlindness() {
        }

        @Override
        public void start( VisionEffect effect ) {
            if( shutdown != null && shutdown.isRunning() ) {
                // Cancelling a running fade-out keeps its final setAlpha(1) from switching off the
                // new effect.
                animation.cancel(shutdown);
            }
            shutdown = null;
            status = 0;
            startPos = effect.getStartLocation().toVec3d();
            log.info( "PortalBlindness startPos:" + startPos );
            moved = false;
            leadTime = 3;
            checkTime = 1;
            checkWorld = true;
            checkTerrain = true;
            checkFar = true;
            
            currentDist = 0;
            targetDist = 0;
            deltaDist = 0;
            
            // Blindness starts fully opaque with a zero fade distance. The fade distance grows
            // during update().
            post.getPortalBlindness().setEnabled(!hidePortalBlindness);
            post.getPortalBlindness().setFadeDistance(0);
            post.getPortalBlindness().setFadeMinimum(0.3f);
            post.getPortalBlindness().setAlpha(1);
            
            // The fog distance read at start is the end point of the whole effect.
            maxDist = fogSettings.getFogDistance();
        }
        
        protected void setAlpha( float alpha ) {
            // Tween input runs from 0 to 1, so the effect fades out as alpha rises. It is switched
            // off at exactly 1.
            post.getPortalBlindness().setAlpha(1-alpha);
            if( alpha == 1 ) {
                post.getPortalBlindness().setEnabled(false);
        }
        }

        @Override
        public void stop() {
            // Over 2 seconds, the effect and the status label fade out together. After that, the
            // status message is cleared.
            shutdown = animation.add(Tweens.parallel(Tweens.callTweenMethod( 2, this, "setAlpha" ),
                                                        PanelTweens.fade(statusMessageLabel, 1f, 0f, 2)),
                                       Tweens.callMethod(this, "clearStatusMessage"));
        }
        
        protected void clearStatusMessage() {
            statusMessage(null);
        }
        
        @Override
        public void abort() {
        }

        protected double getDist() {
            // If the worldViewState is enabled then that supersedes everything.
            if( checkWorld && worldView.isEnabled() ) {                                
                double max = worldView.getDefaultVisualRadius();
                double dist = worldView.getNearestBlankDistance();
                if( log.isDebugEnabled() ) {
                    log.debug( "worldView dist:" + dist + " max:" + max );
                }
                if( dist < max ) {
                    return dist;
                }
                // For example, with a radius of 128 and blank distances of 90 and then 130, calls
                // return 90 and then 128. After that, calls check the terrain.
                checkWorld = false;                
                return max;
            } 
            
            // Likewise with the terrain
            if( checkTerrain && terrain.isEnabled() ) {                                
                double max = terrain.getVisualRadius();
                double dist = terrain.getNearestBlankDistance();
                if( log.isDebugEnabled() ) {
                    log.debug( "terrain dist:" + dist + " max:" + max );
                }
                if( dist < max ) {
                    return dist;
                }
                checkTerrain = false;                
                return max;
            }
        
            // Finally, the far terrain.
            if( checkFar && farTerrain.isEnabled() ) {                
                double max = farTerrain.getVisualRadius();
                double dist = farTerrain.getNearestBlankDistance();
                if( log.isDebugEnabled() ) {
                    log.debug( "far dist:" + dist + " max:" + max );
                }
                if( dist < max ) {
                    return dist;
                }
                checkFar = false;                
                return max;
            }
            // Every check is done or disabled, so nothing limits the fade; the caller clamps this
            // to maxDist.
            return Double.POSITIVE_INFINITY;
        }

        protected void updateTargetDistance() {
            double dist = getDist();
            log.info( "updateTargetDistance():" + dist + " chW:" + checkWorld 
                                 + " chT:" + checkTerrain + " chF:" + checkFar );
            
            // But... the target never comes down.  Max of the old target and the new dist
            double newTarget = Math.max(targetDist, Math.min( maxDist, dist )); 
            // For example, maxDist 1000, target 90 and an infinite distance give a new target of
            // 1000.
            if( targetDist == newTarget ) {
                // nothing new 
                return;
            }
            
            // Continuing the example, with currentDist 100 the step is (1000-100)/120 = 7.5 per
            // frame. Near the target the 0.25 floor takes over.
            targetDist = newTarget;
            
            // Approach the target in about 120 steps, at least 0.25 per step
            deltaDist = Math.max(0.25, (targetDist-currentDist) / 120);
        }

        @Override
        public void update( float tpf ) {
            leadTime -= tpf;
            // Waits for the avatar to arrive within 4 units of the start location, which is a
            // squared distance of 16. Once leadTime drops below -20, about 23 seconds after start,
            // the fade goes ahead anyway.
            if( !moved && leadTime > -20 ) {
                Vec3d pos = avatar.getPosition();
                if( log.isDebugEnabled() ) {
                    log.debug( "startPos:" + startPos + " pos:" + pos + " dist:" + pos.distanceSq(startPos) );
                }
                // Written with a negation so that a NaN distance also counts as "not arrived".
                if( !(pos.distanceSq(startPos) < 16) ) {
                    // Not near the start location yet, keep waiting.
                    checkTime -= tpf;
                    if( checkTime < 0 ) {
                        checkTime = 1;
                        log.info( "leadTime:" + leadTime + " startPos:" + startPos + " pos:" + pos + " dist:" + pos.distanceSq(startPos) );
                    }
                    return;
                }
                log.info( "Starting for real." );
                moved = true;
                // The one-second check timer starts again from full once the avatar has arrived.
                checkTime = 1;
            }
            
            // Then the lead time must also expire
            if( leadTime > 0 ) {
                // Even after arriving, the fade waits until the 3-second lead time has run out.
                return;
            }

            // Now we only check at 1 second intervals.
            checkTime -= tpf;
            // The target is recomputed at most once a second, but currentDist moves every frame.
            if( checkTime < 0 ) {
                checkTime = 1;
                updateTargetDistance();
            }
                        
            // Deal with status messages
            if( status == 0 && currentDist > 4 ) {
                // Shown once the fade distance passes 4. The second message needs more than 1024
                // and also lowers the fade minimum.
                statusMessage( "You are experiencing portal blindness..." );
                status = 1;
            } else if( status == 1 && currentDist > 1024 ) {
                statusMessage( "...the portal blindness will clear in a moment." );
                status = 2;
                post.getPortalBlindness().setFadeMinimum(0.2f);
            }
            
            // Should this actually happen?  Debugging with the effect turned off...
            if( !post.getPortalBlindness().isEnabled() && !hidePortalBlindness ) {
                // Only logs; the fade keeps advancing.
                log.warn( "Active portal blindness effect finds portal blindness turned off." );
            }
                        
            // Steps are added per frame, not scaled by tpf, so the speed of the fade depends on
            // frame rate.
            if( currentDist < targetDist ) {
                if( log.isDebugEnabled() ) {
                    log.debug( "targetDist:" + targetDist + " currentDist:" + currentDist + " deltaDist:" + deltaDist );
                }
                // Capped at targetDist, which never exceeds maxDist. The clear below therefore
                // runs at most once per start.
                currentDist = Math.min(targetDist, currentDist + deltaDist);
                if( log.isDebugEnabled() ) {
                    log.debug( "fade distance:" + currentDist );
                }
                post.getPortalBlindness().setFadeDistance((float)currentDist);
                
                if( currentDist >= maxDist ) {
                    // The portal blindness has completed...
                    log.info( "Clearing portal blindness..." );
                    // The action names the avatar's entity; the effect itself stops only when the
                    // component change arrives through update().
                    session.runAction( self.getId(), "clearPortalBlindness" );
                    getState(MessageState.class).addMessage("Your vision has cleared.", ColorRGBA.Pink);
                }
            }
        }
    }  
}
