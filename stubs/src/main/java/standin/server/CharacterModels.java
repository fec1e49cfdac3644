/*
 * stand-in for the game server: the character models in the world. A character entering the world
 * gets a Position and a ShapeInfo naming its race's model, with its colours and, as one "fab"
 * add-on, the clothing it wears.
 */
package standin.server;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Position;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.fabric.DefaultClothingAccumulator;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places character models.
 */
public class CharacterModels {

    static Logger log = LoggerFactory.getLogger(CharacterModels.class);

    /**
     * Puts the character's model at the location, its worn clothing painted in one stored design.
     */
    public static void place( EntityData ed, CharacterHostedService characters, EntityId character, Vec3d location ) {
        ClothingDesigns designs = characters.getClothingDesigns();
        DefaultClothingAccumulator worn = new DefaultClothingAccumulator(32, 32, 32);
        for( EntityId e : ed.findEntities(WornBy.filter(character), WornBy.class, ShapeInfo.class) ) {
            ShapeName shape = ShapeName.parse(ed.getComponent(e, ShapeInfo.class).getShapeName(ed));
            worn.addCells(designs.getCellArray(CellArrayId.fromString(shape.getName())));
        }
        ShapeName name = ShapeName.parse(characters.getPreviewShapeId(ed.getComponent(character, Race.class),
                                                                      ed.getComponent(character, SkinColor.class),
                                                                      ed.getComponent(character, HairColor.class)));
        name.getAddOns().add(new ShapeName("fab", designs.store(worn.getCells()).getId()));
        log.info("Placing:" + character + " as:" + name + " at:" + location);
        ed.setComponents(character, new Position(location), ShapeInfo.create(name.toString(), 1, ed));
    }
}
