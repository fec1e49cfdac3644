package zenratia.character;

import com.google.gson.Gson;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The body configs of the game's data file "Data/body-configs.json",
 *  each for a race type; a race may have several.
 */
public class BodyConfigIndex {

    static Logger log = LoggerFactory.getLogger(BodyConfigIndex.class);

    public static final String FILE = "Data/body-configs.json";

    private BodyConfig[] configs;

    public static BodyConfigIndex create( Function<String, String> textLoader ) {
        BodyConfigIndex result = new BodyConfigIndex();
        result.configs = new Gson().fromJson(textLoader.apply(FILE), BodyConfig[].class);
        return result;
    }

    /**
     *  Returns the first body config of the race, or null.
     */
    public BodyConfig getFirst( String race ) {
        for( BodyConfig config : configs ) {
            if( config.race.equals(race) ) {
                return config;
            }
        }
        return null;
    }
}
