// Stand-in for com.simsilica.ext.mphys.ShapeFactory of the unpublished Simsilica mphys extension
// library: creates shapes by name.
package com.simsilica.ext.mphys;

/**
 *  Creates the shape of a shape name at a scale.  It may be called from
 *  worker threads.
 */
public interface ShapeFactory<S> {

    /**
     *  Creates the named shape at the scale; parms are factory specific
     *  extras and may be null.
     */
    public S createShape( String name, double scale, Object parms );
}
