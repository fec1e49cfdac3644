package zenratia.client.ui;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  How an item shows in an inventory: its size in slots and the scale,
 *  rotation and offset of its icon model.
 */
public class ItemType {

    static Logger log = LoggerFactory.getLogger(ItemType.class);

    private final int xSlots;
    private final int ySlots;
    private final double scale;
    private final Quatd rotation;
    private final Vec3d offset;

    public ItemType( int xSlots, int ySlots, double scale, Quatd rotation, Vec3d offset ) {
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        this.scale = scale;
        this.rotation = rotation;
        this.offset = offset;
    }

    public int getXSlots() {
        return xSlots;
    }

    public int getYSlots() {
        return ySlots;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[slots=" + xSlots + "x" + ySlots + ", scale=" + scale
                + ", rotation=" + rotation + ", offset=" + offset + "]";
    }
}
