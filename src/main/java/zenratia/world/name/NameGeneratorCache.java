package zenratia.world.name;

import com.simsilica.namegen.Cluster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps a name generator for each name set resource (e.g. "/people/all-male.nameset").
 *  A name set is text: each line names a group ("start", "middle" or "end")
 *  followed by its clusters, separated by spaces; lines starting with '#' are
 *  comments.  A word is a start, up to two middles and an end.
 */
public class NameGeneratorCache {

    static Logger log = LoggerFactory.getLogger(NameGeneratorCache.class);

    private static final Map<String, Generator> generators = new ConcurrentHashMap<>();

    public static Generator getGenerator( String nameSet ) {
        return generators.computeIfAbsent(nameSet, Generator::new);
    }

    public static class Generator {
        private final Map<String, List<Cluster>> groups = new HashMap<>();

        private Generator( String nameSet ) {
            log.info("Loading name set:" + nameSet);
            try( BufferedReader in = new BufferedReader(new InputStreamReader(
                    NameGeneratorCache.class.getResourceAsStream(nameSet), StandardCharsets.UTF_8)) ) {
                String line;
                while( (line = in.readLine()) != null ) {
                    String[] parts = line.trim().split("\\s+");
                    if( parts[0].isEmpty() || parts[0].startsWith("#") ) {
                        continue;
                    }
                    List<Cluster> group = groups.computeIfAbsent(parts[0], k -> new ArrayList<>());
                    for( int i = 1; i < parts.length; i++ ) {
                        group.add(new Cluster(parts[i]));
                    }
                }
            } catch( IOException e ) {
                throw new UncheckedIOException("Error reading:" + nameSet, e);
            }
        }

        /**
         *  Returns the clusters of a word between minLength and maxLength letters long.
         */
        public List<Cluster> generateWord( int minLength, int maxLength, Random random ) {
            while( true ) {
                List<Cluster> word = new ArrayList<>();
                word.add(pick("start", random));
                for( int i = random.nextInt(3); i > 0; i-- ) {
                    word.add(pick("middle", random));
                }
                word.add(pick("end", random));
                int length = Cluster.toWords(word).length();
                if( length >= minLength && length <= maxLength ) {
                    return word;
                }
            }
        }

        private Cluster pick( String group, Random random ) {
            List<Cluster> clusters = groups.get(group);
            return clusters.get(random.nextInt(clusters.size()));
        }
    }
}
