// Stand-in for com.simsilica.mworld.view.TreeState of the unpublished Simsilica mworld library:
// the renderer of distant tree billboards. This stand-in holds its settings and draws nothing.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.simsilica.sim.Blackboard;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The distant tree view.  It keeps its settings but draws nothing.
 */
public class TreeState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(TreeState.class);

    private final Blackboard blackboard;
    private Supplier<Material> materialFactory;
    private float clipDistance;

    public TreeState( Blackboard blackboard ) {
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

    /**
     *  Trees farther than this are not shown.
     */
    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

    public float getClipDistance() {
        return clipDistance;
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
