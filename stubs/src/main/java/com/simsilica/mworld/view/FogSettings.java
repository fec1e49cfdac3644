// Stand-in for com.simsilica.mworld.view.FogSettings of the unpublished Simsilica mworld library:
// the fog the world views apply, watched through versioned references.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The fog color and distance.  A distance of 0 or less means no fog.  Each
 *  change raises the version, so views holding a reference see it.
 */
public class FogSettings implements VersionedObject<FogSettings> {

    static Logger log = LoggerFactory.getLogger(FogSettings.class);

    private volatile long version;
    private ColorRGBA fogColor;
    private float fogDistance;

    public FogSettings( ColorRGBA fogColor, float fogDistance ) {
        this.fogColor = fogColor.clone();
        this.fogDistance = fogDistance;
    }

    public void setFogColor( ColorRGBA fogColor ) {
        this.fogColor = fogColor.clone();
        version++;
    }

    public ColorRGBA getFogColor() {
        return fogColor;
    }

    public void setFogDistance( float fogDistance ) {
        this.fogDistance = fogDistance;
        version++;
    }

    public float getFogDistance() {
        return fogDistance;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public FogSettings getObject() {
        return this;
    }

    @Override
    public VersionedReference<FogSettings> createReference() {
        return new VersionedReference<>(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[color:" + fogColor + ", distance:" + fogDistance + "]";
    }
}
