package zenratia.client.ui.clothing;

import com.simsilica.lemur.core.VersionedReference;
import zenratia.fabric.FabricType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKELETON generated from GAPS.md.
 */
public class FabricTypeSelector extends com.simsilica.lemur.Container {

    static Logger log = LoggerFactory.getLogger(FabricTypeSelector.class);

    public FabricTypeSelector() {
    }

    public VersionedReference<FabricType> createSelectedTypeRef() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public int getSelectedType() {
        throw new UnsupportedOperationException("not yet joined");
    }

    public void setSelectedType(int arg0) {
        throw new UnsupportedOperationException("not yet joined");
    }
}
