package zenratia.character;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A race a character can be: its name (the Race component's type name)
 *  and its subtype ("Male" or "Female"); npc races are not for players.
 */
public class RaceType {

    static Logger log = LoggerFactory.getLogger(RaceType.class);

    private String name;
    private String subtype;
    boolean npc;

    public String getName() {
        return name;
    }

    public String getSubtype() {
        return subtype;
    }

    @Override
    public String toString() {
        return name;
    }
}
