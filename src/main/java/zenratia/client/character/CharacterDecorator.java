package zenratia.client.character;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;
import zenratia.shape.ShapeName;

/**
 * SKELETON generated from GAPS.md.
 */
public interface CharacterDecorator {

    boolean apply();

    default void setRig(CharacterRig arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }

    void setShapeName(ShapeName arg0);

    void setSpatial(Spatial arg0);
}
