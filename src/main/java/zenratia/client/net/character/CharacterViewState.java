package zenratia.client.net.character;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class CharacterViewState extends com.jme3.app.state.BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterViewState.class);

    public CharacterViewState() {
    }

    public Node getRoot() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setPosition(Vector3f arg0, Vector3f arg1) {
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
