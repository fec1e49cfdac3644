// Stand-in for com.simsilica.mworld.LeafChangeListener of the unpublished Simsilica mworld
// library: hears leaf changes. It may be called from any thread.
package com.simsilica.mworld;

/**
 *  Hears that a leaf's data changed.  It may be called from any thread.
 */
public interface LeafChangeListener {

    public void leafChanged( LeafChangeEvent event );
}
