package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class CharacterDecorators {

    static Logger log = LoggerFactory.getLogger(CharacterDecorators.class);

    public static CharacterDecorator standardDecorators(AssetManager arg0, Function<CellArrayId, CellArray> arg1) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
