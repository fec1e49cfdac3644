package zenratia.client.ui;

import com.jme3.app.state.AppState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class PlayerMenuState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);

    public PlayerMenuState() {
    }

    public void addSubmenu(String arg0, AppState arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void hide() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public boolean isSelected(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void selectSubmenu(String arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void show() {
        throw new UnsupportedOperationException("not yet joined");
    }

    @Override
    protected void initialize(com.jme3.app.Application app) {
    }

    @Override
    protected void cleanup(com.jme3.app.Application app) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
