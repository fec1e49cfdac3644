/*
 * Value object for a piece of clothing: a template, design, name, item and shape names, and a map
 * of fabric substitutions. equals and hashCode use only the four name strings, so the template and
 * transforms do not affect equality. calculateRemap turns the fabric name pairs into fabric type
 * id pairs by looking each name up in FabricTypeIndex. create builds an instance from an entity's
 * stored ObjectName, ClothingInfo and ShapeInfo components.
 */
package zenratia.client.net.character;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.character.ClothingTemplate;
import zenratia.character.ClothingTemplateIndex;
import zenratia.character.FabricName;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.fabric.FabricTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Represents a bit of clothing: a template reference, names,
 *  a shape name and a set of fabric transforms.
 *
 */
public class Clothing
{
    static Logger log = LoggerFactory.getLogger(Clothing.class);
 
    private final String designName;
    private final String name;
    private final String itemName;
    private final String shapeName;
    /**
     * Not final, unlike the names, and not part of equals or hashCode.
     */
    private ClothingTemplate template;   
    /**
     * Keyed by the fabric to replace, so adding a transform for the same fabric again replaces the
     * earlier target.
     */
    private final Map<FabricName, FabricName> transforms = new HashMap<>();
    
    public Clothing( ClothingTemplate template, String designName, String name,
                     String itemName, String shapeName )
    {
        this.template = template;
        this.designName = designName;
        this.name = name;       
        this.itemName = itemName;
        this.shapeName = shapeName;
    }
    
    public ClothingTemplate getTemplate()
    {
        return template;
    }
    
    public String getName()
    {
        return name;
    }
 
    public String getItemName()
    {
        return itemName;
    }

    public String getShapeName()
    {
        return shapeName;
    }    
    
    public void addTransform( FabricName replace, FabricName with )
    {
        transforms.put(replace, with);
    }

    public Map<FabricName, FabricName> getTransforms()
    {
        // Returns the live map, so changes made through it change this clothing's transforms.
        return transforms;
    } 
    
    /**
     * Each transform pair is looked up by name and variation, and -1 from either lookup means no
     * matching type. If the replaced fabric resolves to 3 and its replacement to 7, the result
     * maps 3 to 7; if either side is -1, the pair is logged and left out.
     */
    public Map<Integer,Integer> calculateRemap()
    {
        Map<Integer,Integer> remap = new HashMap<>();
        
        for( Map.Entry<FabricName,FabricName> e : transforms.entrySet() ) {
            FabricName key = e.getKey();
            FabricName value = e.getValue();
            
            int replace = FabricTypeIndex.findType(key.getName(), key.getVariation()); 
            int with = FabricTypeIndex.findType(value.getName(), value.getVariation());
            if( replace == -1 || with == -1 ) {
                log.warn("replace:" + replace + " with:" + with);
            } else {
                remap.put(replace, with);                
            }
        }              

        return remap; 
    }
    
    public static Clothing create( EntityData ed, EntityId entity, ClothingTemplateIndex index )
    {
        ObjectName objectName = ed.getComponent(entity, ObjectName.class);
        String objName = objectName.getName(ed);
        // Entities named "!private!" are skipped and create returns null, so callers must handle a
        // null result.
        if( Objects.equals("!private!", objName) ) {
            log.info("   skipping !private! clothing design");
            return null;
        }
        ClothingInfo info = ed.getComponent(entity, ClothingInfo.class);
        ShapeInfo shapeInfo = ed.getComponent(entity, ShapeInfo.class);
        String shapeName = shapeInfo.getShapeName(ed);
        ClothingTemplate template = index.getTemplate(info.getName());
        // The info name becomes the design name, and the object name is used for both name and
        // itemName.
        return new Clothing( template, info.getName(), objName, objName, shapeName );
    }

    @Override
    public boolean equals( Object o )
    {
        // Template and transforms are not compared, so two clothings with the same names but
        // different fabric transforms are equal.
        if( o == this )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        Clothing other = (Clothing)o;
 
        if( !Objects.equals(designName, other.designName) ) {
            return false;
        }
        if( !Objects.equals(name, other.name) ) {
            return false;
        }
        if( !Objects.equals(itemName, other.itemName) ) {
            return false;
        }
        if( !Objects.equals(shapeName, other.shapeName) ) {
            return false;
        }

        return true;                
    }
     
    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares.
        return Objects.hash(designName, name, itemName, shapeName);         
    }

    /**
     *  Returns a String representation of this clothing with all of the important
     *  bits.  For regular toString() display we only want the designName.
     */
    public String fullToString()
    {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("designName", designName)
                .add("name", name)
                .add("itemName", itemName)
                .add("shapeName", shapeName)
                .toString();        
    }

    @Override
    public String toString()
    {
        return designName;
    }
}
