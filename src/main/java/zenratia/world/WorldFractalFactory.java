package zenratia.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates the WorldFractal for a world's fractal type and seed.
 */
public class WorldFractalFactory {

    static Logger log = LoggerFactory.getLogger(WorldFractalFactory.class);

    public static final String CONTINENTS = "Continents";
    public static final String ISLANDS = "Islands";

    private static final List<String> TYPES = Arrays.asList(CONTINENTS, ISLANDS);

    public static List<String> getFractalTypes() {
        return new ArrayList<>(TYPES);
    }

    public static WorldFractal create( WorldInfo info ) {
        String type = info.getFractalName();
        if( CONTINENTS.equals(type) ) {
            // Wide land masses with seas between them
            return new WorldFractal(type, info.getSeed(), 0.05, 16000);
        } else if( ISLANDS.equals(type) ) {
            // Mostly sea with smaller islands
            return new WorldFractal(type, info.getSeed(), -0.12, 6000);
        }
        throw new IllegalArgumentException("Unknown fractal type:" + type);
    }
}
