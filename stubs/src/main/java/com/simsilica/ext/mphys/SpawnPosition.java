// Stand-in for com.simsilica.ext.mphys.SpawnPosition of the unpublished Simsilica mphys extension
// library: where a player enters the world.
package com.simsilica.ext.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A spawn location and orientation in world coordinates.
 */
public class SpawnPosition {

    static Logger log = LoggerFactory.getLogger(SpawnPosition.class);

    private final Vec3d location;
    private final Quatd orientation;

    public SpawnPosition( Vec3d location ) {
        this(location, new Quatd());
    }

    public SpawnPosition( Vec3d location, Quatd orientation ) {
        this.location = location.clone();
        this.orientation = orientation.clone();
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + location + ", " + orientation + "]";
    }
}
