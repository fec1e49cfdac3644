/*
 * Checks the StateMachine rules the UI and network flows depend on. A state's own transition wins
 * over a default transition with the same trigger. A termination runs the current state's exit
 * hook and then the stop hooks, and later triggers are ignored. Unknown triggers and
 * self-transitions run no hooks. Transition listeners treat null arguments as "any" and match
 * payloads by type, and hooks receive the payload of the trigger or start call. Hooks append to
 * calls in the order they run, so the assertions check exact sequences.
 */
package com.simsilica.fsm;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the UI and network flows rely on.
 */
public class StateMachineTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * A small copy of the UI flow: "menu" opens the menu from anywhere, and the menu's own
     * "menu" transition closes it again; "exit" ends the machine from any state.
     */
    private StateMachine<String, String> uiMachine() {
        StateMachine<String, String> fsm = new StateMachine<>();
        // Defaults are registered on the machine rather than on a state, so "exit" and "menu" work
        // from Game without Game declaring them.
        fsm.addDefaultTermination("exit");
        fsm.addDefaultTransition("menu", "Menu");
        fsm.setStart("Game");
        // Menu's own "menu" transition is what the first test expects to override the default that
        // targets Menu.
        fsm.getState("Menu").addTransition("menu", "Game");
        for( String id : new String[] {"Game", "Menu"} ) {
            // Each hook records which state it belongs to; id is a fresh variable on each pass, so
            // each lambda captures its own state id.
            fsm.getState(id).onEnter(() -> calls.add("enter " + id))
                            .onExit(() -> calls.add("exit " + id));
        }
        fsm.onStop(() -> calls.add("stop"));
        return fsm;
    }

    @Test
    public void ownTransitionBeatsDefault() {
        StateMachine<String, String> fsm = uiMachine();
        fsm.start();
        fsm.trigger("menu");
        assertEquals("Menu", fsm.getCurrentState().getId());
        fsm.trigger("menu");
        assertEquals("Game", fsm.getCurrentState().getId());
        // start runs Game's enter hook, and each transition runs the old state's exit hook before
        // the new state's enter hook.
        assertEquals(List.of("enter Game", "exit Game", "enter Menu", "exit Menu", "enter Game"), calls);
    }

    @Test
    public void terminationRunsExitHookThenStopHooks() {
        StateMachine<String, String> fsm = uiMachine();
        fsm.start();
        fsm.trigger("menu");
        calls.clear();

        fsm.trigger("exit");
        assertFalse(fsm.isRunning());
        assertNull(fsm.getCurrentState());
        // Terminating runs Menu's exit hook and then the stop hook, and no state is entered.
        assertEquals(List.of("exit Menu", "stop"), calls);

        // Triggers after the end are ignored
        fsm.trigger("menu");
        assertFalse(fsm.isRunning());

        // A state's own termination ends it too, and the machine can start again
        fsm.getState("Game").addTermination("back");
        fsm.start();
        fsm.trigger("back");
        assertFalse(fsm.isRunning());
    }

    @Test
    public void unknownTriggerAndSelfTransitionStayInState() {
        StateMachine<String, String> fsm = uiMachine();
        // A transition from Menu back to Menu, expected below to run neither exit nor enter hooks.
        fsm.getState("Menu").addTransition("prompt", "Menu");
        fsm.start();
        fsm.trigger("menu");
        calls.clear();

        fsm.trigger("nothing");
        fsm.trigger("prompt");
        assertEquals("Menu", fsm.getCurrentState().getId());
        // Neither the unknown trigger nor the self-transition added any hook call.
        assertEquals(List.of(), calls);
    }

    @Test
    public void listenersMatchNullAsAnyAndPayloadByType() {
        StateMachine<String, String> fsm = new StateMachine<>();
        fsm.addDefaultTermination("disconnect");
        fsm.setStart("Connecting").addTransition("failure", "Connecting2");
        fsm.getState("Connecting2").addTransition("failure", "Connecting");

        List<String> seen = new ArrayList<>();
        // Arguments are from state, to state, trigger, payload type and callback; a null argument
        // matches anything.
        fsm.addTransitionListener(null, null, "failure", String.class,
                                  e -> seen.add("string from " + e.getFrom() + ":" + e.getPayload()));
        fsm.addTransitionListener(null, null, "failure", Throwable.class,
                                  e -> seen.add("throwable:" + e.getPayload(Throwable.class).getMessage()));
        fsm.addTransitionListener("Connecting2", null, null, null, e -> seen.add("any from Connecting2"));
        fsm.addTransitionListener(null, "Nowhere", null, null, e -> seen.add("never"));
        fsm.addTransitionListener(null, null, "disconnect", null, e -> seen.add("disconnect"));

        fsm.start();
        fsm.trigger("failure", "bad password");            // to Connecting2
        fsm.trigger("failure", new RuntimeException("lost")); // back to Connecting
        fsm.trigger("failure");                            // a null payload matches no type
        fsm.trigger("disconnect", 42);                     // ends the machine from Connecting2

        // Trace: the first failure, from Connecting with a String payload, matches only the String
        // listener. The second, from Connecting2 with a RuntimeException, matches the Throwable
        // listener and the Connecting2 listener. The third, from Connecting with no payload,
        // matches nothing. The disconnect from Connecting2 matches the Connecting2 listener and
        // the disconnect listener. "Nowhere" is never a target, so "never" is never added.
        assertEquals(List.of("string from Connecting:bad password",
                             "throwable:lost", "any from Connecting2",
                             "any from Connecting2", "disconnect"), seen);
    }

    @Test
    public void hooksReceiveThePayload() {
        StateMachine<String, String> fsm = new StateMachine<>();
        List<Object> payloads = new ArrayList<>();
        // setStart returns the start state, so its transition and hooks can be chained onto it.
        fsm.setStart("Connecting").addTransition("login", "Authenticating")
                                  .onEnter(e -> payloads.add("enter " + e.getPayload()))
                                  .onExit(e -> payloads.add("exit " + e.getPayload()));
        fsm.getState("Authenticating").onEnter(e -> payloads.add(e.getFrom() + " -> " + e.getPayload()));

        // The start argument becomes the payload seen by Connecting's enter hook; the login
        // payload reaches both Connecting's exit hook and Authenticating's enter hook, along with
        // the from state.
        fsm.start("127.0.0.1");
        fsm.trigger("login", "user@host");

        assertEquals(List.of("enter 127.0.0.1", "exit user@host", "Connecting -> user@host"), payloads);
    }
}
