/*
 * stand-in for the game server: the game session service. At login it shares a GameSession with
 * the connection; through it the player enters the world with a character (runAction "enterWorld"
 * on the character) and runs the actions of the game.
 */
package standin.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Position;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.Objects;

import zenratia.es.VisionEffect;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.world.WorldManager;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares a GameSession for a player's avatar.  Entering the world makes the
 * character the avatar: it gets a SpawnPosition at the world's spawn and
 * portal blindness there, and the world entity gets its current WorldAge.
 * The world ages while it is hosted.
 */
public class GameSessionHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    public static final String ENTER_WORLD = "enterWorld";

    private static final String ATTRIBUTE_SESSION = "game.session";

    private RmiHostedService rmiService;
    private final long startTime = System.currentTimeMillis();
    private Long startAge;
    private MapToolActions mapTools;

    public GameSessionHostedService() {
        super(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
    }

    @Override
    public void start() {
        // The world service is added after this one: its world is there once the server starts
        mapTools = new MapToolActions(getWorld().getEntityData());
    }

    protected WorldManager getWorld() {
        return getService(WorldHostedService.class).getWorldManager();
    }

    /**
     * The world's age in ms: the age it was given last plus the time it has
     * been hosted since.
     */
    protected synchronized long getWorldAge( EntityData ed, EntityId worldEntity ) {
        if( startAge == null ) {
            WorldAge age = ed.getComponent(worldEntity, WorldAge.class);
            startAge = age == null ? 0 : age.getTime();
        }
        return startAge + System.currentTimeMillis() - startTime;
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        GameSessionImpl session = new GameSessionImpl(conn);
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        rmiService.getRmiRegistry(conn).share(session, GameSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        GameSessionImpl session = conn.getAttribute(ATTRIBUTE_SESSION);
        if( session != null && session.avatar != null ) {
            log.info("Leaving the world:" + session.avatar);
            getWorld().getEntityData().removeComponent(session.avatar, VisionEffect.class);
            getWorld().getEntityData().removeComponent(session.avatar, SpawnPosition.class);
            getWorld().getEntityData().removeComponent(session.avatar, Position.class);
        }
        conn.setAttribute(ATTRIBUTE_SESSION, null);
    }

    private class GameSessionImpl implements GameSession {
        private final HostedConnection conn;
        private volatile EntityId avatar;

        public GameSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        @Override
        public EntityId getAvatar() {
            return avatar;
        }

        @Override
        public void runAction( EntityId target, String action, Object... args ) {
            log.info("runAction(" + target + ", " + action + ")");
            if( mapTools.runAction(avatar, target, action, args) ) {
                return;
            }
            switch( action ) {
                case ENTER_WORLD:
                    enterWorld(target);
                    break;
                case VisionEffect.CLEAR_PORTAL_BLINDNESS:
                    getWorld().getEntityData().removeComponent(target, VisionEffect.class);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action:" + action);
            }
        }

        protected void enterWorld( EntityId character ) {
            WorldManager world = getWorld();
            EntityData ed = world.getEntityData();
            CreatedBy creator = ed.getComponent(character, CreatedBy.class);
            if( creator == null || !Objects.equals(creator.getCreatorId(), AccountHostedService.getUserEntity(conn)) ) {
                throw new IllegalArgumentException("Not a character of this player:" + character);
            }
            Vec3d spawn = world.getInfo().getSpawnPoint();
            ed.setComponents(character, new SpawnPosition(spawn), VisionEffect.portalBlindness(spawn.floor()));
            EntityId worldEntity = getService(AccountHostedService.class).getWorldEntity();
            ed.setComponent(worldEntity, new WorldAge(getWorldAge(ed, worldEntity)));
            StarterItems.give(ed, character, getService(CharacterHostedService.class).getClothingDesigns()::store);
            CharacterModels.place(ed, getService(CharacterHostedService.class), character, spawn);
            avatar = character;
            log.info("Entered the world:" + character + " at:" + spawn);
        }

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return getService(CharacterHostedService.class).getClothingDesigns().getCellArray(id);
        }

        @Override
        public void saveClothingData( ClothingData clothing ) {
            getService(CharacterHostedService.class).getClothingDesigns().save(avatar, clothing);
        }
    }
}
