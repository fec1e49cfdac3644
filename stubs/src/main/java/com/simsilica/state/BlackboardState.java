/*
 * Stands in for sio2 1.8.0's com.simsilica.state.BlackboardState (same package, so it shadows the
 * served class, which nothing else in the sio2 jar uses). It adds the (String id) constructor of the
 * newer API, so a blackboard can be found by its state id, e.g.
 * getState("session", BlackboardState.class, true).
 */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.sim.Blackboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An app state that holds a Blackboard, found by its id.
 */
public class BlackboardState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlackboardState.class);

    private final Blackboard blackboard;

    public BlackboardState( String id ) {
        super(id);
        this.blackboard = new Blackboard();
    }

    public Blackboard getBlackboard() {
        return blackboard;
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
