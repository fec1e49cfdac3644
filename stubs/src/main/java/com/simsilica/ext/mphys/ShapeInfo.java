// Stand-in for com.simsilica.ext.mphys.ShapeInfo of the unpublished Simsilica mphys extension
// library: the component naming an entity's shape and its scale.
package com.simsilica.ext.mphys;

import com.jme3.network.serializing.Serializable;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An entity's shape: the shape name, kept as an id in the EntityData's
 *  string index, and the scale (the size of one shape cell in world units).
 */
@Serializable
public class ShapeInfo implements PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ShapeInfo.class);

    private int shapeId;
    private double scale;

    /**
     *  For the network serializer and the entity store.
     */
    public ShapeInfo() {
    }

    public ShapeInfo( int shapeId, double scale ) {
        this.shapeId = shapeId;
        this.scale = scale;
    }

    public static ShapeInfo create( String shapeName, double scale, EntityData ed ) {
        return new ShapeInfo(ed.getStrings().getStringId(shapeName, true), scale);
    }

    public int getShapeId() {
        return shapeId;
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    public double getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[shapeId=" + shapeId + ", scale=" + scale + "]";
    }
}
