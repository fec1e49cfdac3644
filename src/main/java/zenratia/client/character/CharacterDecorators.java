/*
 * Builds one decorator that passes every call on to a fixed list of decorators. Each setter is
 * forwarded to every member in list order. apply() runs all members and reports whether any of
 * them did work.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates the decorators of character models.
 */
public class CharacterDecorators {

    static Logger log = LoggerFactory.getLogger(CharacterDecorators.class);

    /**
     *  Returns one decorator passing everything to the standard ones: clothing
     *  and skin ("fab", "sc", "acc" add-ons) and body effects ("fx").
     */
    public static CharacterDecorator standardDecorators( AssetManager assets,
                                                         Function<CellArrayId, CellArray> cellStorage ) {
        // Clothing comes first in the list, so its apply() runs before the body effect decorator's
        // on the same spatial.
        return new Composite(new ClothingDecorator(assets, cellStorage),
                             new BodyEffectDecorator("fx"));
    }

    private static class Composite implements CharacterDecorator {
        private final List<CharacterDecorator> decorators;

        public Composite( CharacterDecorator... decorators ) {
            // Arrays.asList gives a fixed-size list, so the set of decorators can't change after
            // construction.
            this.decorators = Arrays.asList(decorators);
        }

        @Override
        public void setSpatial( Spatial spatial ) {
            decorators.forEach(d -> d.setSpatial(spatial));
        }

        @Override
        public void setRig( CharacterRig rig ) {
            decorators.forEach(d -> d.setRig(rig));
        }

        @Override
        public void setShapeName( ShapeName name ) {
            decorators.forEach(d -> d.setShapeName(name));
        }

        @Override
        public boolean apply() {
            boolean result = false;
            for( CharacterDecorator d : decorators ) {
                // Uses |= rather than || so that every decorator still applies after one returns
                // true; for example, true then false gives true.
                result |= d.apply();
            }
            return result;
        }
    }
}
