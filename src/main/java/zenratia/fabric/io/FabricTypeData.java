package zenratia.fabric.io;

import com.jme3.network.serializing.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fabric types a server offers, as it sends them to its clients: the text (JSON) of its
 * fabric types file, "[]" when it has none.
 */
@Serializable
public class FabricTypeData {

    static Logger log = LoggerFactory.getLogger(FabricTypeData.class);

    private String json;

    /**
     * For the network serializer.
     */
    public FabricTypeData() {
    }

    public FabricTypeData( String json ) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + json.length() + " chars]";
    }
}
