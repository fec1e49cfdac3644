/*
 * stand-in for the game server: the items a character starts with. The first time a character
 * enters the world it gets a rock, a box (a container) and a snowball whose cells are stored as a
 * cell array, all owned by it.
 */
package standin.server;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives a character its starter items unless it already owns items. The cell store keeps a
 * cell array where the data session finds it by the id it returns.
 */
public class StarterItems {

    static Logger log = LoggerFactory.getLogger(StarterItems.class);

    /**
     * The size of an item cell in world units.
     */
    public static final double SCALE = 1.0 / 32;

    public static final String ROCK = "Models/Items/rock.blocks";
    public static final String BOX = "Models/Items/box.blocks";
    public static final String SNOWBALL = "Models/Items/snowball.blocks";

    public static void give( EntityData ed, EntityId avatar, Function<CellArray, CellArrayId> cellStore ) {
        if( !ed.findEntities(OwnedBy.filter(avatar), OwnedBy.class, ShapeInfo.class, ObjectVolume.class).isEmpty() ) {
            return;
        }
        log.info("Giving starter items to:" + avatar);
        create(ed, avatar, "Rock", ROCK, load(ROCK));
        EntityId box = create(ed, avatar, "Box", BOX, load(BOX));
        ed.setComponent(box, new ContainerVolume(new Vec3d(2, 1, 2).mult(SCALE)));
        CellArray snowball = load(SNOWBALL);
        create(ed, avatar, "Snowball", cellStore.apply(snowball).getFileName(), snowball);
    }

    protected static EntityId create( EntityData ed, EntityId owner, String name, String shape, CellArray cells ) {
        EntityId item = ed.createEntity();
        Vec3d size = new Vec3d(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ()).mult(SCALE);
        ed.setComponents(item, new OwnedBy(owner), ObjectName.create(name, ed),
                         ShapeInfo.create(shape, SCALE, ed), new ObjectVolume(size));
        return item;
    }

    protected static CellArray load( String resource ) {
        try {
            return BlocksFileFormat.loadCellArray(resource);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error loading:" + resource, e);
        }
    }
}
