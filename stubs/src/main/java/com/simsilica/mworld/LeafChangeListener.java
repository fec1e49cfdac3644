// Stand-in for com.simsilica.mworld.LeafChangeListener of the unpublished Simsilica mworld
// library: hears leaf changes. It may be called from any thread.
package com.simsilica.mworld;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  Hears that a leaf's data changed.  It may be called from any thread; a
 *  server calls its clients' listeners without waiting for them.
 */
public interface LeafChangeListener {

    @Asynchronous
    public void leafChanged( LeafChangeEvent event );
}
