package zenratia.client;

import com.simsilica.es.EntityId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A record of a single player game: the world's directory and the local player that played it.
 * NetworkState saves one as "lastGame" in the ConfigurationState on entering the world, and the
 * main menu offers "Continue Last World..." while its world directory still exists.
 */
public class GameInfo {

    static Logger log = LoggerFactory.getLogger(GameInfo.class);

    public final String worldDir;
    public final String userId;
    public final EntityId userEntity;

    /**
     * The callers only ever pass null here.
     */
    public final Object details;

    public GameInfo( String worldDir, String userId, EntityId userEntity, Object details ) {
        this.worldDir = worldDir;
        this.userId = userId;
        this.userEntity = userEntity;
        this.details = details;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[worldDir:" + worldDir
                + ", userId:" + userId
                + ", userEntity:" + userEntity
                + ", details:" + details + "]";
    }
}
