package zenratia.net;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

/**
 * The in-game session of a player: the avatar entity, actions the avatar runs on entities,
 * cell arrays by id and saving clothing designs. The client finds it by this interface through
 * RMI.
 */
public interface GameSession {

    public EntityId getAvatar();

    public void runAction( EntityId target, String action, Object... args );

    public CellArray getCellArray( CellArrayId id );

    public void saveClothingData( ClothingData clothing );
}
