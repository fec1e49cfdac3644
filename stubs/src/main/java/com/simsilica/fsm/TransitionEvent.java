/*
 * Stands in for com.simsilica.fsm.TransitionEvent of the unpublished Simsilica state machine
 * library: what a transition listener or enter/exit hook is told.
 */
package com.simsilica.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One transition of a StateMachine: the state it leaves, the state it enters (null when the
 * machine ends), the trigger that caused it and the payload given with the trigger. Starting the
 * machine gives an event with no from state and no trigger.
 */
public class TransitionEvent<S> {

    static Logger log = LoggerFactory.getLogger(TransitionEvent.class);

    private final S from;
    private final S to;
    private final Object trigger;
    private final Object payload;

    TransitionEvent( S from, S to, Object trigger, Object payload ) {
        this.from = from;
        this.to = to;
        this.trigger = trigger;
        this.payload = payload;
    }

    public S getFrom() {
        return from;
    }

    public Object getPayload() {
        return payload;
    }

    public <P> P getPayload( Class<P> type ) {
        return type.cast(payload);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[from=" + from + ", to=" + to
                + ", trigger=" + trigger + ", payload=" + payload + "]";
    }
}
