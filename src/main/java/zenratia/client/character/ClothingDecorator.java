package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Customizes the skin color and clothing by setting the appropriate
 *  properties on materials.  It finds child geometry in the spatial and
 *  updates each corresponding material.
 */
public class ClothingDecorator implements CharacterDecorator {
 
    static Logger log = LoggerFactory.getLogger(ClothingDecorator.class);
                 
    private AssetManager assets;
    private Function<CellArrayId, CellArray> cellStorage;
 
    private Spatial spatial;
    private List<Material> baseMaterials = new ArrayList<>();
    private List<Material> accMaterials = new ArrayList<>();
    private List<Spatial> hats = new ArrayList<>();
    private List<Spatial> masks = new ArrayList<>();
   
    private ShapeName name;
    private String modelPath;
 
    private ShapeName colorName;
    private FabricType clearBase;
 
    private FabricType transparentBase;
 
    private ShapeName fabName;
    private CellArray cells;
 
    private volatile boolean needsApply;
 
    private ShapeName accName;
    private CellArray accCells;
 
    /**
     * cellStorage resolves fabric and accessory ids to cell arrays, and may be called again for an
     * id whose earlier lookup gave null.
     */
    public ClothingDecorator( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {
        this.assets = assets;
        this.cellStorage = cellStorage;
        
        // make a base texture to paint accessories on
        transparentBase = new FabricType("transparent", "transparent")
                              .diffuse(new FabricTexture(new ColorRGBA(1, 0, 0, 0)));
    }
 
    /**
     *  Sets the spatial to be decorated.  This starts with a depth
     *  first traversal to discover all of the geometry on which this
     *  could be applied.
     */  
    public void setSpatial( Spatial spatial ) {
        // Compared by identity. Re-setting the same spatial skips the traversal and keeps
        // needsApply as it was.
        if( this.spatial == spatial ) {
            return;
        }
        this.spatial = spatial;
        // Lists from a previous spatial are dropped so old materials are never repainted.
        this.baseMaterials.clear();
        this.accMaterials.clear();
        this.hats.clear();
        this.masks.clear();
        // Create a list of materials for the base skin 
        // and the hat and mask materials. 
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                @Override
                public void visit(Geometry geom) {
                    Material mat = geom.getMaterial();
                    if( log.isTraceEnabled() ) {
                        log.trace("geom:" + geom + "  material:" + mat);
                    }
                    mat.getMaterialDef().getAssetName();
                    String matName = mat.getName();
                    // Geometry is sorted by material name only. Materials named anything other
                    // than these three are never touched.
                    if( "SkinGrid".equals(matName) ) {
                        baseMaterials.add(mat);
                    } 
                    else if( "Hat".equals(matName) ) {
                        // Hat and mask geometries are kept for visibility toggling, and their
                        // materials are kept for accessory painting.
                        hats.add(geom);
                        accMaterials.add(mat); 
                    }
                    else if( "Mask".equals(matName) ) {
                        masks.add(geom);
                        accMaterials.add(mat);
                    }
                }
            });           
            
        this.needsApply = true;
    }
 
    /**
     *  Sets the main shape name for this character. This will try
     *  to parse out a subshape by the name 'sc' to pull an embedded
     *  color out for use with the base skin.
     */  
    public void setShapeName( ShapeName name ) {
        // name must be non-null unless the current name is also null, since getName is called on
        // it below.
        if( Objects.equals(this.name, name) ) {
            return;
        }
        this.name = name;
 
        String modelPath = name.getName();
        // Keeps the directory part of the name, so "a/b/model" becomes "a/b", where BaseSkin.png
        // is looked up. A name without "/" is used whole.
        int split = modelPath.lastIndexOf("/");
        if( split >= 0 ) {
            modelPath = modelPath.substring(0, split);
        }
                      
        ShapeName fabName = find("fab", name);
        if( fabName != null ) {     
            setColorName(find("sc", name), modelPath); 
            setFabName(fabName);
            setAccName(find("acc", name));
        } else {
            setColorName(null, null);
            setFabName(null);
            setAccName(null);
        }                
    } 
 
    /**
     *  Sets the color name for subsequent texture repaints.
     *  The color name is parsed as a hex color code.
     */   
    protected void setColorName( ShapeName colorName, String modelPath ) {
        if( Objects.equals( this.colorName, colorName ) 
            && Objects.equals(this.modelPath, modelPath) ) {
            return;
        }
        this.colorName = colorName;
        this.modelPath = modelPath;
 
        if( log.isTraceEnabled() ) {
            log.trace("************ shape path:" + modelPath);
        }
 
        // A shape without a fabric add-on has no path and no base skin to paint over.
        if( modelPath == null ) {
            clearBase = null;
            return;
        }
 
        if( colorName != null ) {
            // This will parse both 64 and 32 bit hex codes
            int colorArgb = (int)Long.parseUnsignedLong(colorName.getName(), 16);
            // Force full opacity.
            colorArgb |= 0xff000000;
            // The alpha forced above turns 0x00336699 into 0xff336699, so a color code never makes
            // the skin transparent.
            ColorRGBA color = new ColorRGBA().fromIntARGB(colorArgb);
           
            if( log.isTraceEnabled() ) {
                log.trace("Skin color:" + color);
            }
 
            clearBase = new FabricType("clear", "clear")
                            .diffuse(new FabricTexture(modelPath + "/BaseSkin.png", color))
                                        .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        } else {
            clearBase = new FabricType("clear", "clear")
                            .diffuse(new FabricTexture(modelPath + "/BaseSkin.png"))
                                        .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        }
 
        // The fabric is initialized here, when the color or path changes, rather than on each
        // apply.
        clearBase.initialize(assets);
 
        this.needsApply = true;         
    }
 
    /**  
     *  Sets the embedded shape name needed to pull up the fabric cellarray. 
     */   
    protected void setFabName( ShapeName fabName ) {
 
        if( log.isTraceEnabled() ) {
            log.trace("setFabName(" + fabName + ")");
        }
 
        // Don't reload the cells if they are already loaded for this fabName.
        if( this.cells != null && Objects.equals(this.fabName, fabName) ) {
            return;
        }
 
        this.fabName = fabName;
        if( fabName != null ) {
            // The fab add-on's name is the cell array id string.
            CellArrayId id = CellArrayId.fromString(fabName.getName());
            if( log.isTraceEnabled() ) {
                log.trace("loading clothing cell array:" + id);
            }
            cells = cellStorage.apply(id);
            if( log.isTraceEnabled() ) {
                log.trace("read cells:" + cells);
            }
        } else {
            cells = null;
        }            
 
        this.needsApply = true;         
    }
 
    protected void setAccName( ShapeName accName )  {
 
        if( log.isTraceEnabled() ) {
            log.trace("setAccName(" + accName + ")");
        }
 
        // Don't reload the cells if they are already loaded for this accName.
        if( this.accCells != null && Objects.equals(this.accName, accName) ) {
            return;
        }
 
        this.accName = accName;
        if( accName != null ) {
            CellArrayId id = CellArrayId.fromString(accName.getName());
            if( log.isTraceEnabled() ) {
                log.trace("loading acc cell array:" + id);
            }
            accCells = cellStorage.apply(id);
        } else {
            if( log.isTraceEnabled() ) {
                log.trace("no accessories");
            }
            accCells = null;               
        }
                                              
        if( log.isTraceEnabled() ) {
            log.trace(" cells:" + accCells);
        }                    
        this.needsApply = true; 
    }
 
    /**  
     *  Does the work in response to changed properties. 
     */
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }
        boolean result = false;
       
        if( log.isTraceEnabled() ) {
            log.trace("apply() cells:" + cells + "  clearBase:" + clearBase);
        }

        // Without fabric cells the skin materials keep their current textures, but the hat and
        // mask visibility below is still updated.
        if( cells == null ) {
            if( log.isTraceEnabled() ) {
                log.trace( "cells is null for:" + spatial + " with shape name:" + name );
            }
        } else {

            if( log.isTraceEnabled() ) {
                log.trace("apply() skinColor:" + colorName + " fab:" + fabName);

            }
            result = true;
            ClothingPainter painter = new ClothingPainter();
            // The skin is painted over clearBase, which setColorName built from the model's
            // BaseSkin.png and the optional skin color.
            painter.repaint(cells, clearBase);
        
            applyMaterials( painter, baseMaterials );
        }

        // Hide/reveal the hat and mask based on whether accessories were painted
        boolean maskVisible = false;
        boolean hatVisible = false;

        if( accCells != null ) {
            // Accessories are painted over the fully transparent base built in the constructor,
            // not over the skin.
            ClothingPainter painter = new ClothingPainter(true);
            // Hats and masks share one flag, so both are shown whenever the accessory repaint
            // reports that it painted something.
            if( painter.repaint(accCells, transparentBase) ) {
                maskVisible = true;
                hatVisible = true;
            }
            applyMaterials( painter, accMaterials );
            result = true; 
        }

        // With no accessory cells both flags stay false and every hat and mask is culled. Inherit
        // lets the parent decide visibility again.
        for( Spatial s : hats ) {
            if( log.isTraceEnabled() ) {
                log.trace( "s:" + s + " visible:" + hatVisible );
            }
            s.setCullHint( hatVisible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always );
        }
        for( Spatial s : masks ) {
            if( log.isTraceEnabled() ) {
                log.trace( "s:" + s + " visible:" + maskVisible );
            }
            s.setCullHint( maskVisible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always );
        }

        needsApply = false;      
        // Reports true whenever a pending change was processed, even if nothing was painted.
        return true;
    }
 
    protected void applyMaterials( ClothingPainter painter, List<Material> materials ) {
         
        // Every material in the list shares the same painter textures.
        for( Material mat : materials ) {
            if( log.isTraceEnabled() ) {
                log.trace( "Applying clothing to:"  + mat);
            }
            mat.setTexture("DiffuseMap", painter.getDiffuseTexture());
            mat.setTexture("NormalMap", painter.getNormalTexture());
            mat.setTexture("SpecularMap", painter.getSpecularTexture());
            // Material colors are set to white so they leave the painted textures' colors
            // unchanged.
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", ColorRGBA.White);
            mat.setColor("Ambient", ColorRGBA.White);
            mat.setColor("Specular", ColorRGBA.White);
            mat.setFloat("Shininess", 512);         
        }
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
