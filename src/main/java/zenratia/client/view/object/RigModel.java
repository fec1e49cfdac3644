package zenratia.client.view.object;

import com.simsilica.crig.CharacterRig;

/**
 * SKELETON generated from GAPS.md.
 */
public interface RigModel extends zenratia.client.view.object.Model {

    CharacterRig getCharacterRig();
}
