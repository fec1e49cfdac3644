// Stand-in for com.simsilica.progress.ProgressTracker of the unpublished Simsilica progress
// library: one named task's progress, opened through ProgressTrackers.
package com.simsilica.progress;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The progress of one named task: a count that goes up to a max.  It
 *  belongs to the ThreadTrackers it was opened in until it is closed.
 *  Any thread may update it.
 */
public class ProgressTracker {

    static Logger log = LoggerFactory.getLogger(ProgressTracker.class);

    private final String name;
    private final ProgressTrackers.ThreadTrackers owner;
    private final AtomicInteger count = new AtomicInteger();
    private volatile int max;
    private volatile boolean closed;

    protected ProgressTracker( String name, ProgressTrackers.ThreadTrackers owner ) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setMax( int max ) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public void increment() {
        count.incrementAndGet();
    }

    public int getCount() {
        return count.get();
    }

    /**
     *  Returns the done part from 0 to 1, or 0 while no max is set.
     */
    public double getPercent() {
        int m = max;
        if( m <= 0 ) {
            return 0;
        }
        return Math.min(1.0, count.get() / (double)m);
    }

    /**
     *  Ends the task.  A completed task counts as fully done.
     */
    public void close( boolean completed ) {
        if( completed && max > 0 ) {
            count.set(max);
        }
        closed = true;
        owner.remove(this);
        if( log.isDebugEnabled() ) {
            log.debug("closed:" + this + " completed:" + completed);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + " " + count + "/" + max + "]";
    }
}
