/*
 * Checks thread-scoped progress trackers. openTracker adds a tracker to the calling thread's set.
 * A worker that inherits its parent's set sees and updates the same trackers, and inheriting null
 * detaches it again. Closing a tracker takes it out of the set it was opened in.
 */
package com.simsilica.progress;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  Trackers belong to the thread that opens them; a worker that inherits a
 *  thread's trackers shares them.
 */
public class ProgressTrackersTest {

    /**
     * Collects the names in iteration order, so they can be compared as a list.
     */
    static List<String> names( Iterable<ProgressTracker> trackers ) {
        List<String> result = new ArrayList<>();
        for( ProgressTracker t : trackers ) {
            result.add(t.getName());
        }
        return result;
    }

    @Test
    public void workerSharesItsParentsTrackers() throws Exception {
        ProgressTracker tracker = ProgressTrackers.openTracker("Discovering world...");
        tracker.setMax(3);
        // A null thread means the current thread, as the next assertion confirms.
        ProgressTrackers.ThreadTrackers parent = ProgressTrackers.getThreadTrackers(null);
        assertSame(parent, ProgressTrackers.getThreadTrackers(Thread.currentThread()));

        List<String> seenByWorker = new ArrayList<>();
        Thread worker = new Thread(() -> {
            // The worker's openTracker calls now go into the parent's set, so the worker sees both
            // trackers.
            ProgressTrackers.inheritThreadTrackers(parent);
            try {
                ProgressTracker inner = ProgressTrackers.openTracker("Inner");
                seenByWorker.addAll(names(ProgressTrackers.getThreadTrackers(null)));
                // Inner is closed here, so the parent's set no longer holds it when checked at the
                // end.
                inner.close(true);
                // Two increments from the worker update the shared tracker: 2 of a maximum of 3
                // gives the 2/3 checked below.
                tracker.increment();
                tracker.increment();
            } finally {
                // Detaching in finally leaves the worker without trackers even if the body throws,
                // as the "after:[]" entry shows.
                ProgressTrackers.inheritThreadTrackers(null);
            }
            seenByWorker.add("after:" + names(ProgressTrackers.getThreadTrackers(null)));
        });
        worker.start();
        // join makes the worker's writes to seenByWorker and the tracker visible to the assertions
        // below.
        worker.join();

        assertEquals(List.of("Discovering world...", "Inner", "after:[]"), seenByWorker);
        assertEquals(2, tracker.getCount());
        assertEquals(2 / 3.0, tracker.getPercent(), 1e-9);
        assertTrue(ProgressTrackers.getAllThreadTrackers().containsValue(parent));

        tracker.close(true);
        // close(true) sets the percentage to 1.0 even though the count stayed at 2 of 3.
        assertEquals(1.0, tracker.getPercent());
        assertTrue(tracker.isClosed());
        assertEquals(List.of(), names(parent));
    }

    @Test
    public void otherThreadsWithoutTrackersHaveNone() {
        Thread other = new Thread(() -> {});
        // A thread that never opened or inherited trackers yields an empty set.
        assertFalse(ProgressTrackers.getThreadTrackers(other).iterator().hasNext());
    }
}
