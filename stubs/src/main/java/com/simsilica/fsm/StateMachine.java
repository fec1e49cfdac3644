/*
 * Stands in for com.simsilica.fsm.StateMachine of the unpublished Simsilica state machine
 * library: a small finite state machine with states identified by S and triggers of type T.
 * The game's UI flow (GameSessionState) and network flow (NetworkState, ConnectionState,
 * LobbyState) run through it.
 */
package com.simsilica.fsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine. Each State has its own transitions (trigger to target state) and
 * terminations (triggers that end the machine), plus enter and exit hooks. Default transitions
 * and default terminations apply from any state that has no transition of its own for the
 * trigger.
 *
 * <p>trigger() looks up the current state's own transition first, then the defaults. A target
 * that differs from the current state runs the current state's exit hooks, then the matching
 * transition listeners, then the target's enter hooks. A transition to the current state itself
 * stays in that state: only the transition listeners run. A termination runs the exit hooks, the
 * matching transition listeners and then the onStop hooks, and leaves the machine stopped.
 * A trigger with no transition, or one that arrives while the machine is stopped, is logged and
 * ignored.</p>
 *
 * <p>States are configured before the machine starts. Callers trigger from the render thread; the
 * machine's own methods are synchronized.</p>
 */
public class StateMachine<S, T> {

    static Logger log = LoggerFactory.getLogger(StateMachine.class);

    private final Map<S, State> states = new HashMap<>();

    // Trigger to target state; a null target ends the machine.
    private final Map<T, S> defaults = new HashMap<>();

    private final List<ListenerEntry> listeners = new ArrayList<>();
    private final List<Runnable> stopHooks = new ArrayList<>();

    private State start;
    private State current;

    public StateMachine() {
    }

    /**
     * Sets the state that start() enters, creating it if needed.
     */
    public synchronized State setStart( S id ) {
        this.start = getState(id);
        return start;
    }

    /**
     * Returns the state with the given id, creating it on first use.
     */
    public synchronized State getState( S id ) {
        return states.computeIfAbsent(id, k -> new State(k));
    }

    /**
     * Returns the current state, or null while the machine is not running.
     */
    public synchronized State getCurrentState() {
        return current;
    }

    public synchronized boolean isRunning() {
        return current != null;
    }

    /**
     * From any state without its own transition for the trigger, the trigger leads to target.
     */
    public synchronized void addDefaultTransition( T trigger, S target ) {
        defaults.put(trigger, target);
    }

    /**
     * From any state without its own transition for the trigger, the trigger ends the machine.
     */
    public synchronized void addDefaultTermination( T trigger ) {
        defaults.put(trigger, null);
    }

    /**
     * Adds a listener called for each transition that matches: from and to are the state ids
     * left and entered (to is null for a termination), trigger is the trigger and payloadType
     * the class the payload must be an instance of. A null argument matches anything.
     */
    public synchronized void addTransitionListener( S from, S to, T trigger, Class<?> payloadType,
                                                    TransitionListener<S> listener ) {
        listeners.add(new ListenerEntry(from, to, trigger, payloadType, listener));
    }

    /**
     * Adds a hook run each time the machine ends, after the last state's exit hooks.
     */
    public synchronized void onStop( Runnable hook ) {
        stopHooks.add(hook);
    }

    public void start() {
        start(null);
    }

    /**
     * Enters the start state; its enter hooks get an event carrying the payload.
     */
    public synchronized void start( Object payload ) {
        log.info("start(" + payload + ") state:" + start);
        current = start;
        current.enter(new TransitionEvent<>(null, start.id, null, payload));
    }

    public void trigger( T trigger ) {
        trigger(trigger, null);
    }

    public synchronized void trigger( T trigger, Object payload ) {
        if( current == null ) {
            log.info("Ignoring trigger:" + trigger + " while the machine is not running");
            return;
        }
        Map<T, S> transitions;
        if( current.transitions.containsKey(trigger) ) {
            transitions = current.transitions;
        } else if( defaults.containsKey(trigger) ) {
            transitions = defaults;
        } else {
            log.info("No transition for trigger:" + trigger + " from state:" + current.id);
            return;
        }
        S target = transitions.get(trigger);
        State from = current;
        TransitionEvent<S> event = new TransitionEvent<>(from.id, target, trigger, payload);
        if( target != null && target.equals(from.id) ) {
            // Staying in the same state runs no enter or exit hooks
            fireListeners(from.id, target, trigger, payload, event);
            return;
        }

        from.exit(event);
        if( target == null ) {
            current = null;
            fireListeners(from.id, null, trigger, payload, event);
            log.info("Stopped by trigger:" + trigger + " in state:" + from.id);
            for( Runnable hook : stopHooks ) {
                hook.run();
            }
            return;
        }
        current = getState(target);
        fireListeners(from.id, target, trigger, payload, event);
        current.enter(event);
    }

    private void fireListeners( S from, S to, T trigger, Object payload, TransitionEvent<S> event ) {
        for( ListenerEntry entry : listeners ) {
            if( entry.matches(from, to, trigger, payload) ) {
                entry.listener.transition(event);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[current=" + current + "]";
    }

    private class ListenerEntry {
        private final S from;
        private final S to;
        private final T trigger;
        private final Class<?> payloadType;
        private final TransitionListener<S> listener;

        public ListenerEntry( S from, S to, T trigger, Class<?> payloadType, TransitionListener<S> listener ) {
            this.from = from;
            this.to = to;
            this.trigger = trigger;
            this.payloadType = payloadType;
            this.listener = listener;
        }

        public boolean matches( S eventFrom, S eventTo, T eventTrigger, Object payload ) {
            return (from == null || from.equals(eventFrom))
                    && (to == null || to.equals(eventTo))
                    && (trigger == null || trigger.equals(eventTrigger))
                    && (payloadType == null || payloadType.isInstance(payload));
        }
    }

    /**
     * One state of the machine, with its own transitions, terminations and hooks. The
     * configuration methods return the state so that calls can be chained.
     */
    public class State {
        private final S id;

        // Trigger to target state; a null target ends the machine.
        private final Map<T, S> transitions = new HashMap<>();

        private final List<TransitionListener<S>> enterHooks = new ArrayList<>();
        private final List<TransitionListener<S>> exitHooks = new ArrayList<>();

        private State( S id ) {
            this.id = id;
        }

        public S getId() {
            return id;
        }

        public State addTransition( T trigger, S target ) {
            transitions.put(trigger, target);
            return this;
        }

        public State addTermination( T trigger ) {
            transitions.put(trigger, null);
            return this;
        }

        public State onEnter( Runnable hook ) {
            return onEnter(event -> hook.run());
        }

        public State onEnter( TransitionListener<S> hook ) {
            enterHooks.add(hook);
            return this;
        }

        public State onExit( Runnable hook ) {
            return onExit(event -> hook.run());
        }

        public State onExit( TransitionListener<S> hook ) {
            exitHooks.add(hook);
            return this;
        }

        private void enter( TransitionEvent<S> event ) {
            for( TransitionListener<S> hook : enterHooks ) {
                hook.transition(event);
            }
        }

        private void exit( TransitionEvent<S> event ) {
            for( TransitionListener<S> hook : exitHooks ) {
                hook.transition(event);
            }
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }
}
