// Stand-in for com.simsilica.mworld.view.ProgressState of the unpublished Simsilica mworld
// library: shows the open background progress trackers in the lower right corner of the screen.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.progress.view.TrackerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows a TrackerView in the lower right corner of the GUI while any
 *  progress tracker is open, and nothing otherwise.
 */
public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    private TrackerView trackerView;

    public ProgressState() {
    }

    @Override
    protected void initialize( Application app ) {
        trackerView = new TrackerView();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        trackerView.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        if( trackerView.getVisibleTrackers().isEmpty() ) {
            trackerView.removeFromParent();
            return;
        }
        if( trackerView.getParent() == null ) {
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(trackerView);
        }
        Vector3f size = trackerView.getPreferredSize();
        int width = getApplication().getCamera().getWidth();
        trackerView.setLocalTranslation(width - size.x, size.y, 0);
    }
}
