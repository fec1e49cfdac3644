package zenratia.client.character;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import zenratia.shape.ShapeName;

/**
 *  Changes a character model's spatial to match the add-ons of its shape
 *  name (skin color, clothing, effects...).  The setters record what is
 *  wanted; apply() does the work and returns true when there was some to do.
 */
public interface CharacterDecorator {

    public void setSpatial( Spatial spatial );

    public default void setRig( CharacterRig rig ) {
    }

    public void setShapeName( ShapeName name );

    public boolean apply();
}
