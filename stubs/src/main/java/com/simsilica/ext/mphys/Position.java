// Stand-in for the body positions of the unpublished Simsilica mphys extension library (which
// shares them with the clients through ethereal): the component placing an entity in the world.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Where an entity is in world coordinates.
 */
public class Position implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(Position.class);

    private double x;
    private double y;
    private double z;

    /**
     *  For serializers that create components through a no-arg constructor.
     */
    public Position() {
    }

    public Position( Vec3d location ) {
        this.x = location.x;
        this.y = location.y;
        this.z = location.z;
    }

    public Vec3d getLocation() {
        return new Vec3d(x, y, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + x + ", " + y + ", " + z + "]";
    }
}
