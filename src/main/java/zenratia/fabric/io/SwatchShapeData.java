package zenratia.fabric.io;

import com.jme3.network.serializing.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The swatch shapes a server offers, as it sends them to its clients: the text (JSON) of its
 * swatch shapes file, "[]" when it has none.
 */
@Serializable
public class SwatchShapeData {

    static Logger log = LoggerFactory.getLogger(SwatchShapeData.class);

    private String json;

    /**
     * For the network serializer.
     */
    public SwatchShapeData() {
    }

    public SwatchShapeData( String json ) {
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
