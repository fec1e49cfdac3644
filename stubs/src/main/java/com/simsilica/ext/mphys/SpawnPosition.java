// Stand-in for com.simsilica.ext.mphys.SpawnPosition of the unpublished Simsilica mphys extension
// library: where a player enters the world.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A spawn location and orientation in world coordinates; the server puts
 *  it on an avatar entering the world.  Kept as plain numbers so that the
 *  network serializer sends them directly.
 */
public class SpawnPosition implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(SpawnPosition.class);

    private double x, y, z;
    private double qx, qy, qz, qw = 1;

    /**
     *  For serializers that create components through a no-arg constructor.
     */
    public SpawnPosition() {
    }

    public SpawnPosition( Vec3d location ) {
        this(location, new Quatd());
    }

    public SpawnPosition( Vec3d location, Quatd orientation ) {
        this.x = location.x;
        this.y = location.y;
        this.z = location.z;
        this.qx = orientation.x;
        this.qy = orientation.y;
        this.qz = orientation.z;
        this.qw = orientation.w;
    }

    public Vec3d getLocation() {
        return new Vec3d(x, y, z);
    }

    public Quatd getOrientation() {
        return new Quatd(qx, qy, qz, qw);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getLocation() + ", " + getOrientation() + "]";
    }
}
