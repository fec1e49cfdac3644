package zenratia.client.view.object;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.CharacterRig;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.jme.AnimComposerRig;
import com.simsilica.crig.jme.AttachmentControl;
import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Objects;
import java.util.function.Function;

import zenratia.client.character.CharacterDecorator;
import zenratia.client.character.CharacterDecorators;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates behavioral Models out of rig shapes.  These are
 *  lazy-loaded spatials.  If the shape can't be loaded, then
 *  a red debug sphere is used.
 *
 */
public class RigModelFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger(RigModelFactory.class);

    private ShapeFactory<MBlockShape> shapeFactory;
    private AssetManager assets;
    private JobState workers;
    private Function<CellArrayId, CellArray> cellStorage;

    private VersionedReference<EntityId> avatarIdRef;
    
    public RigModelFactory( ShapeFactory<MBlockShape> shapeFactory,
                            AssetManager assets, 
                            VersionedReference<EntityId> avatarIdRef,
                            Function<CellArrayId, CellArray> cellStorage,
                            JobState workers ) {
        this.shapeFactory = shapeFactory;
        this.assets = assets;
        this.avatarIdRef = avatarIdRef;
        this.cellStorage = cellStorage;
        this.workers = workers; 
    }
 
    @Override
    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
        RigModelImpl result = new RigModelImpl(entityId, name, shapeInfo);
        
        // Queue up the model loading on a worker thread
        workers.execute(new ModelLoader(result, name, shapeInfo), -1);
         
        return result;
    }
    
    /**
     * True if any add-on has one of these five types. A name with no add-ons, or only other types,
     * needs no decorator.
     */
    protected boolean hasAppearanceStuff( ShapeName shapeName ) {
        for( ShapeName addOn : shapeName.getAddOns() ) {
            if( "fab".equals(addOn.getType()) ) {
                return true;
            }
            if( "sc".equals(addOn.getType()) ) {
                return true;
            }
            if( "hc".equals(addOn.getType()) ) {
                return true;
            }
            if( "sv".equals(addOn.getType()) ) {
                return true;
            }
            if( "fx".equals(addOn.getType()) ) {
                return true;
            }
        }
        return false;
    }
 
    /**
     * Builds the spatial and rig on a worker thread, then hands both to the target model on the
     * update thread.
     */
    protected class ModelLoader implements Job {
        private final RigModelImpl target;
        private final ShapeName name;
        private final ShapeInfo shapeInfo;
        private CharacterDecorator decorator;
        private Spatial spatial;
        private CharacterRig viewRig;

        public ModelLoader( RigModelImpl target, ShapeName name, ShapeInfo shapeInfo ) {
            this.target = target;
            this.name = name;
            this.shapeInfo = shapeInfo;
            // The decorator is only created when the name carries appearance add-ons, so it stays
            // null otherwise and no decoration is applied.
            if( hasAppearanceStuff(name) ) {
                this.decorator = CharacterDecorators.standardDecorators(assets, cellStorage);
            }
        }
        
        public void runOnWorker() {
            try {        
                RigShape shape = (RigShape)shapeFactory.createShape(name.getFullName(), shapeInfo.getScale(), null);
                
                String assetName = name.getFullName() + ".j3o"; 
                spatial = assets.loadModel( assetName );
                
                // Rig shapes always cast and receive shadows
                spatial.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            
                // Tag this entity so its touchable by the main input handler                
                spatial.setUserData( "oid", target.getEntityId().getId() );
                
                // The same scale is passed to the rig shape, so the visual and the shape agree.
                spatial.setLocalScale((float)shapeInfo.getScale());
                
                ((SpatialRigType)shape.getRigType()).configureSpatial(spatial);
                try {
                    // A model without a rig is still shown; viewRig stays null and a decorator
                    // then receives a null rig.
                    viewRig = AnimComposerRig.createRig(spatial);
                } catch( IllegalArgumentException e ) {
                    log.warn("Spatial has no character rig for:" + target, e);
                    viewRig = null;
                }
                
                // And finally we apply any needed decorations
                if( decorator != null ) {
                    decorator.setRig(viewRig);
                    decorator.setSpatial(spatial);
                    decorator.setShapeName(name);
                    decorator.apply();
                }
                
            } catch( Exception e ) {
                // Any failure above, including a missing asset or a shape that is not a RigShape,
                // still yields a spatial: a red sphere at the requested scale.
                log.error("Error loading:" + name + " for:" + target, e);
                spatial = SpatialUtils.createDebugSphere("bad:" + target.getEntityId(), 
                                                         (float)shapeInfo.getScale(), ColorRGBA.Red, null);
            }
        } 
        
        public double runOnUpdate() {
            // The spatial has to be set before the decorator: updateDecorator may read the spatial
            // holder to queue a follow-up update.
            target.updateSpatial( spatial, viewRig );

            target.updateDecorator( name, decorator );
            
            return 0.1;
        }
    }

    /**
     * Re-applies decorations after an add-on change. A null decorator is created here on the
     * worker instead of on the calling thread.
     */
    protected class DecoratorUpdater implements Job {
        private RigModelImpl target;
        private CharacterDecorator decorator;
        private Spatial spatial;
        private ShapeName shapeName;

        public DecoratorUpdater( RigModelImpl target, CharacterDecorator decorator, Spatial spatial, ShapeName shapeName ) {
            this.target = target;
            this.decorator = decorator;
            this.spatial = spatial;
            this.shapeName = shapeName;
        }

        public void runOnWorker() {
            if( decorator == null ) {
                decorator = CharacterDecorators.standardDecorators(assets, cellStorage);
            }
            
            decorator.setRig(target.getCharacterRig());
            decorator.setSpatial(spatial);
            decorator.setShapeName(shapeName);
            // While the spatial has no parent, decorations are applied on the worker. Once it is
            // attached, they are applied only from runOnUpdate.
            if( spatial.getParent() == null ) {
                // While the spatial isn't attached yet, the decorations
                // can be applied right here on the worker thread.
                decorator.apply();
            }
        }

        public double runOnUpdate() {
            if( spatial.getParent() != null ) {
                // The result of apply() picks the return value; a detached spatial was already
                // handled in runOnWorker, so nothing happens here.
                if( decorator.apply() ) {
                    return 0.1;
                }
                return 0;
            }
            return 0;
        }    
    }
             
    /**
     *  The Model implementation for rig shapes, tracking the character
     *  rig, its decorations, local lighting and center of mass.
     */
    protected class RigModelImpl extends AbstractModel implements RigModel {

        private ColorRGBA localLighting = new ColorRGBA();
        
        private AttachmentPoint centerOfMass;
        private CharacterRig characterRig;
        private CharacterDecorator decorator;
        
        public RigModelImpl( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
            super(entityId, name, shapeInfo);
             
            // Don't show our avatar by default.
            if( Objects.equals(entityId, avatarIdRef.get()) ) {
                // Only the model whose id matches the current avatar id at construction is hidden;
                // a later change of avatar does not revisit this.
                setDynamicVisibility(false);
            }            
        }

        @Override
        public CharacterRig getCharacterRig() {
            return characterRig;
        }

        @Override        
        protected void onAddOnUpdate( ShapeName shapeName ) {            
            // The superclass records the new add-ons first, so a loader that has not finished yet
            // picks them up from getShapeName().
            super.onAddOnUpdate(shapeName);             
            
            Spatial spatial = getSpatialHolder().getObject(); 
            if( spatial == null ) {
                // Means it's not really visible yet and what we're remembering
                // about addOns should be good enough.  When it IS first visible
                // then it will happen from the worker thread.
                return;
            }
                 
            if( !hasAppearanceStuff(shapeName) ) {                               
                // Then it doesn't actually matter what addOns are set
                decorator = null;
                
                return;
            }
            
            // Otherwise we need to update some decorations such as facial features
            DecoratorUpdater updater = new DecoratorUpdater( this, decorator, spatial, shapeName );
            workers.execute( updater, -1 );            
        }

        /**
         *  Called by the ModelLoader when it needs to update facial features.
         */                
        protected void updateDecorator( ShapeName loadName, CharacterDecorator decorator ) {
            // Unchanged name: the loader's decorator already matches the current add-ons and is
            // kept as is.
            if( Objects.equals(getShapeName(), loadName) ) {
                // Then we synced up our shape name while we were changing
                // the decorator
                this.decorator = decorator;
                return;
            }
            
            // Otherwise, if we don't have any appearance stuff then
            // we don't need a decorator.
            if( !hasAppearanceStuff(getShapeName()) ) {
                this.decorator = null;
                return;   
            }
 
            Spatial spatial = getSpatialHolder().getObject();
 
            // Otherwise, we need an update because the loading of a new
            // spatial could have kicked off while the facial features 
            // were changing... so we're either going to need to update
            // the spatial or we need to update the facial features.
            DecoratorUpdater updater = new DecoratorUpdater( this, decorator, spatial, getShapeName() );
            workers.execute( updater, -1 );            
       }
        
        /**
         *  Called by the ModelLoader when it needs to update the spatial.
         */                
        protected void updateSpatial( Spatial spatial, CharacterRig characterRig ) {
            super.updateSpatial(spatial);
 
            // This override is added once per spatial; setLighting later changes localLighting in
            // place instead of adding new overrides.
            spatial.addMatParamOverride( new MatParamOverride( VarType.Vector4, "LocalLighting", localLighting ) );
            spatial.setCullHint(Spatial.CullHint.Always);
 
            // Grab the center of mass attachment point, if the rig has one.
            AttachmentControl ac = spatial.getControl(AttachmentControl.class);
            if( ac != null ) {
                centerOfMass = ac.getAttachment("com");
            }                    
            // Without a center of mass, getCenterOffset() returns zero.
            if( centerOfMass == null ) {
                log.warn("Rig has no center of mass:" + this);
            } 
            if( log.isTraceEnabled() ) {
                log.trace("characterRig = " + characterRig);
            }
            // Assigned last, so getCharacterRig() returns the new rig only after the spatial and
            // center of mass are set.
            this.characterRig = characterRig;
        }

        @Override
        public void setLighting( int lighting ) {
            // Each level is divided by 15, so 15 maps to 1.0 and 6 to 0.4. Sun light goes into
            // alpha, colored light into RGB.
            float s = LightUtils.sun(lighting) / 15f;
            float r = LightUtils.red(lighting) / 15f;
            float g = LightUtils.green(lighting) / 15f;
            float b = LightUtils.blue(lighting) / 15f;
            
            localLighting.set(r, g, b, s);           
        }

        @Override
        public Vec3d getCenterOffset() {
            // Offset of the center of mass from the spatial's world position
            if( centerOfMass == null ) {
                return Vec3d.ZERO;
            }
            // Refreshed before reading so the offset follows the current animation pose.
            centerOfMass.update();          
            Vec3d com = centerOfMass.getTranslation();
            Spatial s = getSpatialHolder().getObject();            
            // With the attachment at (1, 3, 0) and the spatial at (1, 2, 0), the offset is (0, 1,
            // 0).
            com = com.subtract( new Vec3d(s.getWorldTranslation()) );
            return com;            
        } 
    }   
}
