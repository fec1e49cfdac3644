package zenratia.net;

import com.jme3.network.serializing.Serializable;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A clothing design as the clothing editor edits it and GameSession.saveClothingData sends it:
 * the design's entity (null for a design not saved yet), the design name, the object name and the
 * main and accessory cell arrays (the accessory array may be null).
 */
@Serializable
public class ClothingData {

    static Logger log = LoggerFactory.getLogger(ClothingData.class);

    public EntityId entityId;
    public String name;
    public String objectName;
    public CellArray array;
    public CellArray array2;

    /**
     * For the network serializer.
     */
    public ClothingData() {
    }

    public ClothingData( EntityId entityId, String name, String objectName, CellArray array, CellArray array2 ) {
        this.entityId = entityId;
        this.name = name;
        this.objectName = objectName;
        this.array = array;
        this.array2 = array2;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[entityId=" + entityId + ", name=" + name
                + ", objectName=" + objectName + "]";
    }
}
