package zenratia.client.view.object;

import com.simsilica.crig.CharacterRig;

/**
 *  A model of a rigged shape; the rig is null until the model is loaded.
 */
public interface RigModel extends Model {

    public CharacterRig getCharacterRig();
}
