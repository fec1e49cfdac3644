package zenratia.client.character;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.crig.CharacterRig;
import com.simsilica.lemur.LayerComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Applies a generic "effect" to all of the 'body' materials for a
 *  character.  This sets the EffectType material parameter override
 *  on the spatial.
 *  Currently only EffectType 1 (ghost) and 2 (stone) are supported.
 */
public class BodyEffectDecorator implements CharacterDecorator {
 
    /**
     * Class-wide logger; the only message it logs is when setEffect finds no spatial.
     */
    static Logger log = LoggerFactory.getLogger(BodyEffectDecorator.class);
                 
    private String type;
    private CharacterRig rig;
    private Spatial spatial;
    private ShapeName mainName;
    private ShapeName effectName;
    private volatile boolean needsApply;
    
    /**
     * Restore actions recorded while an effect is set up. Each runs once with its key, then the
     * map is cleared. Values under one key run in insertion order, but the order across keys is
     * not fixed.
     */
    private Multimap<Spatial, Consumer<Spatial>> undo = MultimapBuilder.hashKeys().arrayListValues().build(); 
    /**
     * Overrides added to the spatial by the current effect, so clearEffects can remove exactly
     * these.
     */
    private List<MatParamOverride> activeOverrides = new ArrayList<>();
 
    public BodyEffectDecorator( String type ) {
        this.type = type;
    }
 
    /**
     *  Sets the spatial to be decorated.
     */ 
    public void setSpatial( Spatial spatial ) {
        this.spatial = spatial; 
    }
 
    /** 
     *  Updates the character rig.
     */   
    public void setRig( CharacterRig rig ) {
        // Compared by identity, so an equal but distinct rig still triggers a reapply.
        if( this.rig == rig ) {
            return;
        }      
        this.rig = rig;
        this.needsApply = true;
    }
 
    /**
     *  Sets the main shape name for this character. 
     */   
    public void setShapeName( ShapeName name ) {
        this.mainName = name;
        // name must be non-null because find reads its type. No matching add-on gives a null
        // effect name, which apply treats as index 0 and clears the effect.
        setEffectName(find(type, name));    
    } 
 
    /**
     *  Sets the effect to apply.
     */   
    protected void setEffectName( ShapeName effectName ) {
 
        if( Objects.equals(this.effectName, effectName) ) {
            return;
        }
        this.effectName = effectName;
        this.needsApply = true;         
    }
 
    /**  
     *  Does the work in response to changed properties. 
     */
    public boolean apply() {
        // setSpatial does not set this flag, so a new spatial picks up the effect only after the
        // rig or effect name changes.
        if( !needsApply ) {
            return false;
        }
 
        int index = 0; 
        if( effectName != null ) { 
            // The effect name must be a decimal integer. A NumberFormatException here leaves
            // needsApply true, so the next call retries.
            index = Integer.parseInt(effectName.getName());
        }
        setEffect(index);
        
        needsApply = false;     
        return true;
    }

    protected void clearEffects() {
        for( MatParamOverride override : activeOverrides ) {
            spatial.removeMatParamOverride(override);
        }
        activeOverrides.clear();
        for( Map.Entry<Spatial, Consumer<Spatial>> e : undo.entries() ) {
            e.getValue().accept(e.getKey());
        } 
        undo.clear();
    }
    
    protected void setEffect( int index ) {
        if( spatial == null ) {
            log.error("No spatial to clear effects");
            return;
        }
        // Any index other than 0, 1 or 2 leaves the current effect untouched.
        switch( index ) {
        case 0:
            clearEffects();
            break;
        case 1:
            clearEffects();        
            setupGhostEffect();
            break;
        case 2:
            clearEffects();        
            setupStoneEffect();
            break;
        }
    }
    
    protected void setupGhostEffect() {   
               
        float s = 1.2f;       
        // With s = 1.2 the tint is (0.6, 0.96, 0.96) at alpha 0.9.
        MatParamOverride effectColor = new MatParamOverride(VarType.Vector4, "EffectColor", new ColorRGBA(0.5f*s, 0.8f*s, 0.8f*s, 0.9f));        
        spatial.addMatParamOverride(effectColor);
        activeOverrides.add(effectColor);
        
        MatParamOverride effectType = new MatParamOverride(VarType.Int, "EffectType", 1);
        spatial.addMatParamOverride(effectType);
        activeOverrides.add(effectType);
 
        // Plain JMonkey "additive" alpha blending for each geometry, with
        // undo actions recorded so that clearEffects() can restore it.
        visitGeometry(geom->{
            Material mat = geom.getMaterial();
            // The original mode is captured before the change so the undo action can put it back.
            // A material shared with an earlier geometry is already additive here, and its
            // original was recorded with that geometry.
            RenderState.BlendMode original = mat.getAdditionalRenderState().getBlendMode(); 
            if( original != RenderState.BlendMode.AlphaAdditive ) {
                undo.put(geom, g->((Geometry)g).getMaterial().getAdditionalRenderState().setBlendMode(original));             
            }
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
            
            // Depth write is disabled while the effect is active and
            // turned back on by the undo action.
            mat.getAdditionalRenderState().setDepthWrite(false);                        
            undo.put(geom, g->((Geometry)g).getMaterial().getAdditionalRenderState().setDepthWrite(true));             
        });
        
        // The Transparent bucket draws this spatial after the opaque geometry, which the additive
        // blend needs. The previous bucket is restored on undo.
        RenderQueue.Bucket bucket = spatial.getQueueBucket();
        undo.put(spatial, s2->s2.setQueueBucket(bucket));
        spatial.setQueueBucket(RenderQueue.Bucket.Transparent);
        
        // A null layer is restored as 0.
        Integer originalLayer = LayerComparator.getLayer(spatial);
        LayerComparator.setLayer(spatial, 9);
        undo.put(spatial, s2->LayerComparator.setLayer(spatial, originalLayer==null ? 0 : originalLayer));        
    }    

    protected void setupStoneEffect() {
        clearEffects();
 
        float s = 1;       
        // A flat grey of 0.75 per channel, fully opaque.
        MatParamOverride effectColor = new MatParamOverride(VarType.Vector4, "EffectColor", new ColorRGBA(0.75f*s, 0.75f*s, 0.75f*s, 1));        
        spatial.addMatParamOverride(effectColor);
        activeOverrides.add(effectColor);
        
        MatParamOverride effectType = new MatParamOverride(VarType.Int, "EffectType", 2);
        spatial.addMatParamOverride(effectType);
        activeOverrides.add(effectType);

        // Passed to the material as its alpha discard threshold while the stone effect is active.
        MatParamOverride alphaDiscard = new MatParamOverride(VarType.Float, "AlphaDiscardThreshold", 0.95f);
        spatial.addMatParamOverride(alphaDiscard);
        activeOverrides.add(alphaDiscard);
    }
    
    protected void visitGeometry( Consumer<Geometry> apply ) {    
        // Only Geometry leaves are passed to apply. This includes the spatial itself if it is a
        // Geometry.
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit(Geometry geom) {
                apply.accept(geom);
            }
        });
    }
    
    /**
     *  Returns the name itself if it has the specified type, else the
     *  first entry of its add-ons list with that type, else null.
     */  
    protected ShapeName find( String type, ShapeName name ) {
        // name must be non-null. Only the first matching add-on is returned.
        if( type.equals(name.getType()) ) {
            return name;
        }
        for( ShapeName sub : name.getAddOns() ) {
            if( type.equals(sub.getType()) ) {
                return sub;
            }
        }
        return null;
    }    
}
