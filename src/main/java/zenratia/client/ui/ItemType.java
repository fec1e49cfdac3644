package zenratia.client.ui;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class ItemType {

    static Logger log = LoggerFactory.getLogger(ItemType.class);

    public ItemType(int arg0, int arg1, double arg2, Quatd arg3, Vec3d arg4) {
    }

    public int getXSlots() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getYSlots() {
        throw new UnsupportedOperationException("not yet joined");
    }
}
