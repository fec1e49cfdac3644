// Stand-in for com.simsilica.progress.view.TrackerView of the unpublished Simsilica progress
// library: a Lemur panel that shows the open progress trackers by name and progress.
package com.simsilica.progress.view;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ProgressBar;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows the default text over one progress bar for each open tracker, each
 *  frame while it is attached to an updating scene.  With a main thread filter
 *  only the trackers of threads that pass it are shown.
 */
public class TrackerView extends Container {

    static Logger log = LoggerFactory.getLogger(TrackerView.class);

    private final Label defaultLabel;
    private final Container bars;
    private final Map<ProgressTracker, ProgressBar> shown = new IdentityHashMap<>();
    private Predicate<Thread> mainThreadFilter;
    private boolean expandOnly;
    private Vector3f largest;

    public TrackerView() {
        defaultLabel = addChild(new Label(""));
        bars = addChild(new Container());
        bars.setBackground(null);
    }

    public void setDefaultText( String text ) {
        defaultLabel.setText(text == null ? "" : text);
    }

    public String getDefaultText() {
        return defaultLabel.getText();
    }

    /**
     *  When true the view grows to fit its trackers but does not shrink back
     *  when they close.
     */
    public void setExpandOnly( boolean expandOnly ) {
        this.expandOnly = expandOnly;
        this.largest = null;
    }

    public boolean isExpandOnly() {
        return expandOnly;
    }

    public void setMainThreadFilter( Predicate<Thread> filter ) {
        this.mainThreadFilter = filter;
    }

    /**
     *  Returns the trackers this view shows now.
     */
    public List<ProgressTracker> getVisibleTrackers() {
        Set<ProgressTrackers.ThreadTrackers> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ProgressTracker> result = new ArrayList<>();
        for( Map.Entry<Thread, ProgressTrackers.ThreadTrackers> e : ProgressTrackers.getAllThreadTrackers().entrySet() ) {
            if( mainThreadFilter != null && !mainThreadFilter.test(e.getKey()) ) {
                continue;
            }
            // Threads that inherit a parent's trackers share one set
            if( seen.add(e.getValue()) ) {
                result.addAll(e.getValue().getTrackers());
            }
        }
        return result;
    }

    protected void refresh() {
        List<ProgressTracker> visible = getVisibleTrackers();
        boolean changed = false;
        for( ProgressTracker tracker : new ArrayList<>(shown.keySet()) ) {
            if( !visible.contains(tracker) ) {
                bars.removeChild(shown.remove(tracker));
                changed = true;
            }
        }
        for( ProgressTracker tracker : visible ) {
            ProgressBar bar = shown.get(tracker);
            if( bar == null ) {
                bar = bars.addChild(new ProgressBar());
                shown.put(tracker, bar);
                changed = true;
            }
            String message = tracker.getName();
            if( tracker.getMax() > 0 ) {
                message += "  " + tracker.getCount() + "/" + tracker.getMax();
            }
            if( !message.equals(bar.getMessage()) ) {
                bar.setMessage(message);
            }
            if( bar.getProgressPercent() != tracker.getPercent() ) {
                bar.setProgressPercent(tracker.getPercent());
            }
        }
        if( changed && expandOnly ) {
            setPreferredSize(null);
            Vector3f size = getPreferredSize().clone();
            if( largest != null ) {
                size.maxLocal(largest);
            }
            largest = size;
            setPreferredSize(size.clone());
        }
    }

    @Override
    public void updateLogicalState( float tpf ) {
        refresh();
        super.updateLogicalState(tpf);
    }
}
