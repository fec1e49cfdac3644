// Stand-in for com.simsilica.mworld.view.FarTerrainState of the unpublished Simsilica mworld
// library: the renderer of the far terrain. This stand-in holds its settings and draws nothing.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.simsilica.sim.Blackboard;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The far terrain view.  It keeps its settings but draws nothing, so it
 *  shows no area: its visual radius and nearest blank distance are 0.
 */
public class FarTerrainState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(FarTerrainState.class);

    private final Blackboard blackboard;
    private Supplier<Material> materialFactory;

    public FarTerrainState( Blackboard blackboard ) {
        this.blackboard = blackboard;
    }

    public Blackboard getBlackboard() {
        return blackboard;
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
