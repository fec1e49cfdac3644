// Stand-in for com.simsilica.mworld.view.PointCloudState of the unpublished Simsilica mworld
// library: the renderer of distant point clouds (far buildings). This stand-in holds its
// settings and draws nothing.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.simsilica.sim.Blackboard;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The distant point cloud view.  It keeps its settings but draws nothing.
 */
public class PointCloudState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PointCloudState.class);

    private final Blackboard blackboard;
    private Supplier<Material> materialFactory;
    private String workerPoolId;
    private float clipDistance;
    private float pointScale = 1;

    /**
     *  Creates the state enabled or not.
     */
    public PointCloudState( Blackboard blackboard, boolean enabled ) {
        this.blackboard = blackboard;
        setEnabled(enabled);
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    /**
     *  Sets the id of the worker pool (a JobState) that would build the
     *  clouds.  Returns this state.
     */
    public PointCloudState workerPoolId( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
        return this;
    }

    public String getWorkerPoolId() {
        return workerPoolId;
    }

    public void setMaterialFactory( Supplier<Material> materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public Supplier<Material> getMaterialFactory() {
        return materialFactory;
    }

    /**
     *  Points farther than this are not shown.
     */
    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

    public float getClipDistance() {
        return clipDistance;
    }

    public void setPointScale( float pointScale ) {
        this.pointScale = pointScale;
    }

    public float getPointScale() {
        return pointScale;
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
