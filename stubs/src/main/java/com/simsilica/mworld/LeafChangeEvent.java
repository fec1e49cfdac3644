// Stand-in for com.simsilica.mworld.LeafChangeEvent of the unpublished Simsilica mworld library:
// tells that a leaf's data changed.
package com.simsilica.mworld;

import com.jme3.network.serializing.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The data of a leaf changed; readers fetch it again.
 */
@Serializable
public class LeafChangeEvent {

    static Logger log = LoggerFactory.getLogger(LeafChangeEvent.class);

    private LeafId leafId;

    /**
     *  For the network serializer.
     */
    protected LeafChangeEvent() {
    }

    public LeafChangeEvent( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + leafId + "]";
    }
}
