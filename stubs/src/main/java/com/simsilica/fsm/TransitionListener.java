/*
 * Stands in for com.simsilica.fsm.TransitionListener of the unpublished Simsilica state machine
 * library: a hook that is told about a state machine transition.
 */
package com.simsilica.fsm;

/**
 * Called with the event of a transition: as a state's enter or exit hook, or as a listener added
 * with StateMachine.addTransitionListener().
 */
public interface TransitionListener<S> {

    public void transition( TransitionEvent<S> event );
}
