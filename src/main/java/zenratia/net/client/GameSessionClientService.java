package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the game session: calls the GameSession the server
 *  shares (RMI) once the player is in the world and keeps the game session
 *  listeners.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession {

    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);

    private RmiClientService rmiService;
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();

    public GameSessionClientService() {
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmiService = getService(RmiClientService.class);
    }

    /**
     *  The server shares the session when the player enters the world, so it
     *  is looked up on use.
     */
    protected GameSession getDelegate() {
        GameSession result = rmiService.getRemoteObject(GameSession.class);
        if( result == null ) {
            throw new IllegalStateException("No game session, not in the world");
        }
        return result;
    }

    @Override
    public EntityId getAvatar() {
        return getDelegate().getAvatar();
    }

    @Override
    public void runAction( EntityId target, String action, Object... args ) {
        getDelegate().runAction(target, action, args);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        return getDelegate().getCellArray(id);
    }

    @Override
    public void saveClothingData( ClothingData clothing ) {
        getDelegate().saveClothingData(clothing);
    }
}
