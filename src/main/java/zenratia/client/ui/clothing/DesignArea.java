/*
 * Builds a 3D design scene: a paper platform quad centred under a dummy model whose named
 * sub-nodes are wrapped as Part objects. The constructor gives every part a fresh LocalLighting
 * material and binds to it the textures of one of two ClothingPainters: layer 0 parts take the
 * main painter and the rest take the accessory painter. The mode and show setters only mark
 * visibility stale. The next updateLogicalState calls resetVisibility, which detaches hidden parts
 * from the dummy, then rescales and shifts the dummy and this node so the visible parts' vertical
 * range is centred on the parent's origin.
 */
package zenratia.client.ui.clothing;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.TangentBinormalGenerator;
import com.simsilica.lemur.GuiGlobals;

import java.util.concurrent.atomic.AtomicBoolean;

import zenratia.fabric.ClothingPainter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignArea extends Node {

    static Logger log = LoggerFactory.getLogger(DesignArea.class);

    /**
     * Each mode picks three things in resetVisibility: which parts are attached, which of them set
     * the vertical framing range, and the dummy scale (Head 4, Bust 3, Torso 3, Boots 2.5, Pants
     * 2, Full 1.2).
     */
    public enum Mode {
        Head, Bust, Full, Torso, Pants, Boots;
    }

    private String dummyAsset = "dummies/female/tailors-dummy-female.gltf.j3o";
    private Node dummy;
    
    private Mode mode = Mode.Full;
    private boolean showLeft = true;
    private boolean showRight = true;
    private boolean showHat = true;
    /**
     * Starts true so the first updateLogicalState lays out the default Full mode; only
     * resetVisibility clears it.
     */
    private boolean visibilityInvalid = true;
    
    private ClothingPainter mainPainter;
    private ClothingPainter accPainter;
   
    /**
     * The same ColorRGBA instance is passed to every part's material in fixPartTextures.
     */
    private ColorRGBA localLighting = new ColorRGBA(0.1f, 0.1f, 0.1f, 1);

    private Part hat;
    private Part mask;
    private Part body;
    private Part pelvis;
    private Part leftArm;
    private Part rightArm;
    private Part leftLeg;
    private Part rightLeg;
    private Part leftBoot;
    private Part rightBoot;
    /**
     * All ten parts; fixPartTextures and the hide-all pass of resetVisibility walk this array.
     */
    private Part[] parts;
       
    public DesignArea( AssetManager assets, ClothingPainter mainPainter, ClothingPainter accPainter ) {
        super("designArea");
        
        this.mainPainter = mainPainter;
        this.accPainter = accPainter;
        
        float size = 4;
        float halfSize = size * 0.5f;
        
        // The whole area is scaled by 100; resetVisibility reads this scale back when it computes
        // this node's own translation.
        setLocalScale(100);
        
        // The quad reports zero collision hits, so rays cast into the area never stop on the
        // paper.
        Quad quad = new Quad(size, size) {
            public int collideWith( Collidable other, Matrix4f worldMatrix, BoundingVolume worldBound, CollisionResults results ) {
                return 0;
            }
        };

        Texture paperTexture = assets.loadTexture("Interface/old-paper-flattened.png");
        Material paperMaterial = GuiGlobals.getInstance().createMaterial(paperTexture, true).getMaterial();
        paperMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        paperMaterial.setColor("Diffuse", new ColorRGBA(.9f, .9f, .9f, 1));
        paperMaterial.setColor("Ambient", new ColorRGBA(.9f, .9f, .9f, 1));
        paperMaterial.setBoolean("UseMaterialColors", true);
        
        Geometry paper = new Geometry("platform.paper", quad);
        paper.move(-halfSize, 0, halfSize);        
        // Rotating by minus a quarter turn about X lays the quad, which is built in the XY plane,
        // flat in the XZ plane.
        paper.rotate(-FastMath.HALF_PI, 0, 0);
        paper.setMaterial(paperMaterial);
        paper.setLocalScale(1.4f);
        // Alpha blending needs the transparent bucket so the paper is sorted and drawn after
        // opaque geometry.
        paper.setQueueBucket(RenderQueue.Bucket.Transparent);
        // The net translation is (-2.8, -0.05, 2.8). The 4x4 quad scaled by 1.4 spans 5.6 units
        // and, after the rotation, covers x 0..5.6 and z 0..-5.6, so this shift centres it on the
        // origin just below y 0, where resetVisibility puts the lowest visible part.
        paper.move(-0.2f * size, -0.05f, 0.2f * size);
        attachChild(paper);
 

        // Create the model
        this.dummy = (Node)assets.loadModel(dummyAsset);
        // Normal maps are bound later by setPainter, so tangents are generated whenever any
        // geometry with normals lacks them.
        if( needsTangents(dummy) ) {
            log.warn("Dummy model does not have tangents, generating...");
            TangentBinormalGenerator.generate(dummy);
            log.warn("Done generating tangents for dummy model.");
        }
        // Parts measure their bounds in the dummy's own space; resetVisibility later replaces this
        // scale per mode.
        dummy.setLocalScale(1);
            
        // Layer 0 holds the body parts, 1 the mask and 2 the hat; fixPartTextures picks the
        // painter and the blending from this number.
        hat = new Part(dummy, "Hat", 2);
        mask = new Part(dummy, "Mask", 1);
        body = new Part(dummy, "Body", 0);
        pelvis = new Part(dummy, "Pelvis", 0);
        leftBoot = new Part(dummy, "LeftBoot", 0);
        leftArm = new Part(dummy, "LeftArm", 0);
        leftLeg = new Part(dummy, "LeftLeg", 0);
        rightBoot = new Part(dummy, "RightBoot", 0);
        rightArm = new Part(dummy, "RightArm", 0);
        rightLeg = new Part(dummy, "RightLeg", 0);
        parts = new Part[] {hat, mask, body, pelvis, leftBoot, rightBoot, 
                            leftArm, rightArm, leftLeg, rightLeg};

        // Must run after parts is filled, since it iterates that array.
        fixPartTextures(assets);        
                
        attachChild(dummy);
    }
    
    /**
     * Returns true as soon as one geometry has a Normal buffer but no Tangent buffer; geometries
     * with no mesh or no normals are skipped. The AtomicBoolean is only a mutable holder that the
     * anonymous visitor can write to.
     */
    protected boolean needsTangents( Spatial model ) {
        AtomicBoolean needsTangents = new AtomicBoolean(false);
        model.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                Mesh mesh = geom.getMesh();
                if( mesh == null ) {
                    return;
                }
                if( mesh.getBuffer(VertexBuffer.Type.Normal) == null ) {
                    return;
                }
                if( mesh.getBuffer(VertexBuffer.Type.Tangent) == null ) {
                    needsTangents.set(true);
                }
            }
        });
        return needsTangents.get();        
    }    
    
    /**
     * Spatial.setMaterial on a part assigns the new material to every geometry beneath it.
     * setPainter then reads each geometry's material back and binds textures to it, so the
     * material must be set before the painter. Specular and shininess are set here and set again,
     * with the same values, by setPainter.
     */
    protected void fixPartTextures( AssetManager assets ) {
        for( Part part : parts ) {
            // Create a new LocalLighting material for this part
            Material newMat = new Material(assets, "MatDefs/LocalLighting.j3md");
            newMat.setName("Layer" + part.layer);
            newMat.setBoolean("UseMaterialColors", true);
            newMat.setColor("Diffuse", ColorRGBA.White);
            newMat.setColor("Ambient", ColorRGBA.White);
            newMat.setColor("Specular", ColorRGBA.White);
            newMat.setFloat("Shininess", 512);
            newMat.setColor("LocalLighting", localLighting);
            part.child.setMaterial(newMat);
        
            // Create the textures for it
            if( part.layer == 0 ) {
                part.setPainter(mainPainter, ColorRGBA.White, 512);
            } else {               
                // Note: currently the other two layers use the same painter
                // but easy enough to switch when they diverge.
                part.setPainter(accPainter, ColorRGBA.White, 512);
            }
            
            // Hat needs alpha
            if( part.layer == 2 ) {
                newMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                // Texels with alpha below 0.2 are discarded, and the transparent bucket sorts the
                // hat after opaque parts.
                newMat.setFloat("AlphaDiscardThreshold", 0.2f);
                part.child.setQueueBucket(RenderQueue.Bucket.Transparent);
            }            
        }
    }

    /**
     * Each setter here only records a change and marks visibility stale when the value differs.
     * Parts move on the next updateLogicalState, so a getter can report a new value before it is
     * shown.
     */
    public void setMode( Mode mode ) {
        if( this.mode == mode ) {
            return;
        }
        this.mode = mode;
        visibilityInvalid = true;
    }

    public Mode getMode() {
        return mode;
    }
        
    public void setShowLeft( boolean showLeft ) {
        if( this.showLeft == showLeft ) {
            return;
        }
        this.showLeft = showLeft;
        visibilityInvalid = true;
    }
    
    public boolean getShowLeft() {
        return showLeft;
    }
    
    public void setShowRight( boolean showRight ) {
        if( this.showRight == showRight ) {
            return;
        }
        this.showRight = showRight;
        visibilityInvalid = true;
    }
    
    public boolean getShowRight() {
        return showRight;
    }

    public void setShowHat( boolean showHat ) {
        if( this.showHat == showHat ) {
            return;
        }
        this.showHat = showHat;
        visibilityInvalid = true;
    }
    
    public boolean getShowHat() {
        return showHat;
    }
    
    /**
     * Runs the normal logical update first, then applies any pending mode or side change, at most
     * once per frame.
     */
    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);
        if( visibilityInvalid ) {
            resetVisibility();
        }
    }
    
    /**
     * A geometry returns its model bound, which is in mesh space with no transform applied. Any
     * other spatial has its world bound taken while detached, so the bound reflects only its own
     * local transform. The finally block reattaches it to its old parent even if the bound call
     * throws. Both paths cast the result to BoundingBox.
     */
    protected BoundingBox getBound( Spatial spatial ) {
        if( spatial instanceof Geometry ) {
            return (BoundingBox)((Geometry)spatial).getModelBound();
        }
        Node parent = spatial.getParent();
        try {
            spatial.removeFromParent();
            return (BoundingBox)spatial.getWorldBound();
        } finally {
            if( parent != null ) {
                parent.attachChild(spatial);
            }
        }
    }
    
    /**
     * Gives the bottom of the geometry in its parent's space as translation y plus bound centre y
     * minus the half-height. For example, translation 1.0, centre 0.2 and extent 0.3 give 0.9
     * here, and getMaxY gives 1.5.
     */
    protected float getMinY( Geometry geom ) {
        BoundingBox bb = (BoundingBox)geom.getModelBound();
        Vector3f center = bb.getCenter();
        Vector3f pos = geom.getLocalTranslation();
        return pos.y + center.y - bb.getYExtent();
    }
    
    protected float getMaxY( Geometry geom ) {
        BoundingBox bb = (BoundingBox)geom.getModelBound();
        Vector3f center = bb.getCenter();
        Vector3f pos = geom.getLocalTranslation();
        return pos.y + center.y + bb.getYExtent();
    }    
            
    protected void resetVisibility() {
        // The flag is cleared first; every part is then detached, and only the parts the mode
        // wants are attached again.
        visibilityInvalid = false;
        
        // Hide everything and then adjust as needed
        for( Part part : parts ) {
            part.setVisible(false);
        }

        float scale = 1;
        // Both start infinite. Every mode widens them with at least one part, Boots with no side
        // shown falling back to the range of both boots.
        float yMin = Float.POSITIVE_INFINITY;
        float yMax = Float.NEGATIVE_INFINITY;        
 
        switch( mode ) {
        case Head:
            mask.setVisible(true);
            yMin = Math.min(mask.yMin, yMin);
            yMax = Math.max(mask.yMax, yMax);
            if( showHat ) {
                hat.setVisible(true);
                yMax = Math.max(hat.yMax, yMax);
            }
            scale = 4;
            break;
        // The bottom comes from the body and the top from the mask or the hat; arms are shown but
        // never widen the range.
        case Bust:
            body.setVisible(true);
            mask.setVisible(true);
            yMin = Math.min(body.yMin, yMin);
            yMax = Math.max(mask.yMax, yMax);
            if( showHat ) {
                hat.setVisible(true);
                yMax = Math.max(hat.yMax, yMax);
            }
            if( showLeft ) {
                leftArm.setVisible(true);
            }
            if( showRight ) {
                rightArm.setVisible(true);
            }
            scale = 3;
            break;
        case Boots:
            if( showLeft ) {
                leftBoot.setVisible(true);
                yMin = Math.min(leftBoot.yMin, yMin);
                yMax = Math.max(leftBoot.yMax, yMax);
            }
            if( showRight ) {
                rightBoot.setVisible(true);
                yMin = Math.min(rightBoot.yMin, yMin);
                yMax = Math.max(rightBoot.yMax, yMax);
            }
            // With neither side shown no boot is visible, but the range of both boots still frames
            // the view.
            if( !showLeft && !showRight ) {
                yMin = Math.min(leftBoot.yMin, rightBoot.yMin);
                yMax = Math.max(leftBoot.yMax, rightBoot.yMax);
            }
            scale = 2.5f;
            break;
        case Pants:
            pelvis.setVisible(true);
            yMin = Math.min(pelvis.yMin, yMin);
            yMax = Math.max(pelvis.yMax, yMax);           
            if( showLeft ) {
                leftLeg.setVisible(true);
                yMin = Math.min(leftLeg.yMin, yMin);
                yMax = Math.max(leftLeg.yMax, yMax);
            }
            if( showRight ) {
                rightLeg.setVisible(true);
                yMin = Math.min(rightLeg.yMin, yMin);
                yMax = Math.max(rightLeg.yMax, yMax);
            }
            scale = 2;
            break;
        // The range runs from the pelvis, or a shown boot below it, up to the body or a shown arm.
        case Full:
            body.setVisible(true);
            pelvis.setVisible(true);
            yMin = Math.min(pelvis.yMin, yMin);
            yMax = Math.max(body.yMax, yMax);
            if( showLeft ) {
                leftArm.setVisible(true);
                leftLeg.setVisible(true);
                leftBoot.setVisible(true);
                yMin = Math.min(leftBoot.yMin, yMin);
                yMax = Math.max(leftArm.yMax, yMax);               
            }
            if( showRight ) {
                rightArm.setVisible(true);
                rightLeg.setVisible(true);
                rightBoot.setVisible(true);
                yMin = Math.min(rightBoot.yMin, yMin);
                yMax = Math.max(rightArm.yMax, yMax);               
            }
            scale = 1.2f;
            break;
        // Only the pelvis and the body set the range; the arms never change it.
        case Torso:
            body.setVisible(true);
            pelvis.setVisible(true);
            yMin = Math.min(pelvis.yMin, yMin);
            yMax = Math.max(body.yMax, yMax);
            if( showLeft ) {
                leftArm.setVisible(true);
            }
            if( showRight ) {
                rightArm.setVisible(true);
            }            
            scale = 3;
            break;
    }
        
        log.info("yMin:" + yMin + "  yMax:" + yMax);
        // The mode scale is set first and read back from its x component for the sums below.
        dummy.setLocalScale(scale);

        float dummyScale = dummy.getLocalScale().x;

        // Lifts the dummy so the lowest visible point sits at y 0 in this node's space.
        dummy.setLocalTranslation(0, -yMin * dummyScale, 0);
        float offset = dummyScale * (yMax - yMin) * 0.5f;
        float ourScale = getLocalScale().x;
        // Shifts this node, paper included, down by half the scaled height times its own scale,
        // which centres the range on the parent's origin; x and z are reset to zero. For Pants
        // with yMin 0.1, yMax 1.0, mode scale 2 and our scale 100: dummy y = -0.2, offset = 0.9
        // and node y = -90, so the range spans -90..90.
        setLocalTranslation(0, -offset * ourScale, 0);
    }

    /**
     * Wraps one named child of the dummy; a part is visible when it is attached under the dummy
     * root. yMin and yMax are measured once, before any mode scaling.
     */
    private class Part {
        private String name;
        private int layer;
        private Node model;
        private Spatial child;
        private boolean visible = true;
        private float yMin;
        private float yMax;
         
        /**
         * getChild finds the named spatial below the dummy. The range is translation y plus bound
         * centre y, plus or minus the half-height.
         */
        public Part( Node model, String name, int layer ) {
            this.model = model;
            this.name = name;
            this.layer = layer;
            child = model.getChild(name);
 
            BoundingBox bb = getBound(child);
            Vector3f center = bb.getCenter();
            Vector3f pos = child.getLocalTranslation();           
            yMin = pos.y + center.y - bb.getYExtent();
            yMax = pos.y + center.y + bb.getYExtent();           
        }
        
        /**
         * Returns true only when the state changes. Showing attaches the child directly under
         * model, and hiding detaches it, so a hidden part is neither rendered nor updated.
         */
        public boolean setVisible( boolean visible ) {
            if( this.visible == visible ) {
                return false;
            }
            this.visible = visible;
            if( visible ) {
                model.attachChild(child);
            } else {
                child.removeFromParent();
            }
            return true;
        }
        
        /**
         * Walks every geometry under the part and binds the painter's diffuse, normal and specular
         * textures to the material that geometry already holds, overwriting its specular colour
         * and shininess.
         */
        public void setPainter( ClothingPainter painter, ColorRGBA specular, float shininess ) {
            child.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                @Override
                public void visit( Geometry geom ) {
                    Material mat = geom.getMaterial();
                    log.info("part:" + name + " geom:" + geom.getName() + " mat:" + mat);
                    // Labels the painter by identity against mainPainter; any other painter logs
                    // as acc.
                    log.info("painter:" + (painter == mainPainter ? "main" : "acc"));
                    mat.setTexture("DiffuseMap", painter.getDiffuseTexture());
                    mat.setTexture("NormalMap", painter.getNormalTexture());
                    mat.setTexture("SpecularMap", painter.getSpecularTexture());
                    mat.setColor("Specular", specular);
                    mat.setFloat("Shininess", shininess);
                }
            });
        }
    }
}
