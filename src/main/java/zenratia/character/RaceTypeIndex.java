package zenratia.character;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The race types of the game's data file "Data/race-types.json".
 */
public class RaceTypeIndex {

    static Logger log = LoggerFactory.getLogger(RaceTypeIndex.class);

    public static final String FILE = "Data/race-types.json";

    private List<RaceType> races = new ArrayList<>();

    /**
     *  Reads the race types, leaving out the npc races when playableOnly is true.
     */
    public static RaceTypeIndex create( Function<String, String> textLoader, boolean playableOnly ) {
        RaceTypeIndex result = new RaceTypeIndex();
        for( RaceType race : new Gson().fromJson(textLoader.apply(FILE), RaceType[].class) ) {
            if( !(playableOnly && race.npc) ) {
                result.races.add(race);
            }
        }
        return result;
    }

    /**
     *  Returns the race type with the name, or null.
     */
    public RaceType getRace( String name ) {
        for( RaceType race : races ) {
            if( race.getName().equals(name) ) {
                return race;
            }
        }
        return null;
    }

    /**
     *  The races in file order, for the race selection page.
     */
    public List<RaceType> getRaces() {
        return races;
    }
}
