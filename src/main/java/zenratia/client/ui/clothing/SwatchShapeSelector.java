package zenratia.client.ui.clothing;

import com.simsilica.lemur.core.VersionedReference;
import zenratia.fabric.FabricType;
import zenratia.fabric.SwatchShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class SwatchShapeSelector extends com.simsilica.lemur.Container {

    static Logger log = LoggerFactory.getLogger(SwatchShapeSelector.class);

    public SwatchShapeSelector(VersionedReference<FabricType> arg0) {
    }

    public VersionedReference<SwatchShape> createSelectedTypeRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getSelectedShapeIndex() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setSelectedShapeIndex(int arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
