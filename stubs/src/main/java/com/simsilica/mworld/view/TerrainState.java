// Stand-in for com.simsilica.mworld.view.TerrainState of the unpublished Simsilica mworld library:
// the renderer of the mid-distance terrain tiles. This stand-in holds its settings and draws
// nothing.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.simsilica.sim.Blackboard;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The mid-distance terrain view.  It keeps its settings but draws nothing,
 *  so it shows no area: its visual radius and nearest blank distance are 0.
 */
public class TerrainState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(TerrainState.class);

    private final Blackboard blackboard;
    private Supplier<Material> materialFactory;
    private int minSlotDistance;
    private int priorityLevels;

    public TerrainState( Blackboard blackboard ) {
        this.blackboard = blackboard;
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    /**
     *  Slots nearer than minSlotDistance load first; the rest are split into
     *  the given number of priority levels.
     */
    public void setPriorityLevels( int minSlotDistance, int levels ) {
        this.minSlotDistance = minSlotDistance;
        this.priorityLevels = levels;
    }

    public int getMinSlotDistance() {
        return minSlotDistance;
    }

    public int getPriorityLevels() {
        return priorityLevels;
    }

    public void setMaterialFactory( Supplier<Material> materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public Supplier<Material> getMaterialFactory() {
        return materialFactory;
    }

    public double getVisualRadius() {
        return 0;
    }

    public double getNearestBlankDistance() {
        return 0;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
