/*
 * stand-in for the game server: the actions of the map tools (custom map lines and protected
 * areas) that GameSessionHostedService's runAction hands on.
 */
package standin.server;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import zenratia.es.CustomMapLine;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.es.ProtectedArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one tool entity for each map tool (found by its ObjectTypeInfo, made when missing) and
 * runs the layers' "create", "move" and "delete" on the entities the player's avatar owns.
 */
public class MapToolActions {

    static Logger log = LoggerFactory.getLogger(MapToolActions.class);

    // The client's MapToolState finds the tools by the same names
    public static final String LINE_TOOL = "CustomMapLineTool";
    public static final String AREA_TOOL = "ProtectedAreaTool";
    public static final String LINE_PATTERN = "/Interface/line-styles.png(0,7)";

    private final EntityData ed;
    private final EntityId lineTool;
    private final EntityId areaTool;

    public MapToolActions( EntityData ed ) {
        this.ed = ed;
        // Clients can only look up pattern names, so the one the line layer uses is added here
        ed.getStrings().getStringId(LINE_PATTERN, true);
        this.lineTool = findTool(LINE_TOOL);
        this.areaTool = findTool(AREA_TOOL);
    }

    private EntityId findTool( String type ) {
        ObjectTypeInfo info = ObjectTypeInfo.create(type, ed);
        EntityId result = ed.findEntity(ObjectTypeInfo.typeFilter(type, ed), ObjectTypeInfo.class);
        if( result == null ) {
            result = ed.createEntity();
            ed.setComponent(result, info);
        }
        return result;
    }

    /**
     * Runs the action when the target is a map tool and returns true, else returns false.
     */
    public boolean runAction( EntityId avatar, EntityId target, String action, Object... args ) {
        if( !lineTool.equals(target) && !areaTool.equals(target) ) {
            return false;
        }
        log.info("runAction(" + avatar + ", " + target + ", " + action + ")");
        if( "create".equals(action) ) {
            EntityId id = ed.createEntity();
            ed.setComponents(id, (EntityComponent)args[0], new OwnedBy(avatar));
            return true;
        }
        EntityId id = (EntityId)args[0];
        OwnedBy owner = ed.getComponent(id, OwnedBy.class);
        if( owner == null || !avatar.equals(owner.getOwnerId()) ) {
            log.warn("Not owned by:" + avatar + " entity:" + id);
            return true;
        }
        if( "delete".equals(action) ) {
            ed.removeEntity(id);
        } else if( "move".equals(action) && target.equals(lineTool) ) {
            CustomMapLine line = ed.getComponent(id, CustomMapLine.class);
            ed.setComponent(id, new CustomMapLine((Vec3d)args[1], (Vec3d)args[2], line.getPatternId()));
        } else if( "move".equals(action) ) {
            ProtectedArea area = ed.getComponent(id, ProtectedArea.class);
            ed.setComponent(id, ProtectedArea.create((Vec3d)args[1], (Vec3d)args[2], area.getAreaType()));
        }
        return true;
    }
}
