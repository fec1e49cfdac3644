// Stand-in for com.simsilica.progress.ProgressTrackers of the unpublished Simsilica progress
// library: opens trackers for the current thread and lets worker threads share a parent's trackers.
package com.simsilica.progress;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the open progress trackers of each thread.  A thread's trackers are
 *  a ThreadTrackers; a worker can inherit another thread's so that what it
 *  opens shows with the parent's trackers.
 */
public class ProgressTrackers {

    static Logger log = LoggerFactory.getLogger(ProgressTrackers.class);

    private static final Map<Thread, ThreadTrackers> threads = new WeakHashMap<>();

    /**
     *  Returns the trackers of the thread, or of the current thread for null.
     *  A thread that has none gets an empty set.
     */
    public static ThreadTrackers getThreadTrackers( Thread thread ) {
        if( thread == null ) {
            thread = Thread.currentThread();
        }
        synchronized( threads ) {
            return threads.computeIfAbsent(thread, t -> new ThreadTrackers());
        }
    }

    /**
     *  Makes the current thread open its trackers in the given set; null gives
     *  it back an empty set of its own.
     */
    public static void inheritThreadTrackers( ThreadTrackers parent ) {
        Thread thread = Thread.currentThread();
        synchronized( threads ) {
            if( parent == null ) {
                threads.remove(thread);
            } else {
                threads.put(thread, parent);
            }
        }
    }

    /**
     *  Opens a tracker in the current thread's trackers.  It stays there until
     *  closed.
     */
    public static ProgressTracker openTracker( String name ) {
        ThreadTrackers trackers = getThreadTrackers(null);
        ProgressTracker result = new ProgressTracker(name, trackers);
        trackers.add(result);
        return result;
    }

    /**
     *  Returns a snapshot of every thread that has trackers, with its trackers,
     *  for views.
     */
    public static Map<Thread, ThreadTrackers> getAllThreadTrackers() {
        Map<Thread, ThreadTrackers> result = new LinkedHashMap<>();
        synchronized( threads ) {
            for( Map.Entry<Thread, ThreadTrackers> e : threads.entrySet() ) {
                if( !e.getValue().isEmpty() ) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    /**
     *  The open trackers of one thread and of the threads that inherit them,
     *  in the order they were opened.
     */
    public static class ThreadTrackers implements Iterable<ProgressTracker> {
        private final List<ProgressTracker> trackers = new CopyOnWriteArrayList<>();

        protected void add( ProgressTracker tracker ) {
            trackers.add(tracker);
        }

        protected void remove( ProgressTracker tracker ) {
            trackers.remove(tracker);
        }

        public boolean isEmpty() {
            return trackers.isEmpty();
        }

        public List<ProgressTracker> getTrackers() {
            return new ArrayList<>(trackers);
        }

        @Override
        public Iterator<ProgressTracker> iterator() {
            return trackers.iterator();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + trackers;
        }
    }
}
