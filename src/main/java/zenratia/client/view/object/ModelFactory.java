package zenratia.client.view.object;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import zenratia.shape.ShapeName;

/**
 * SKELETON generated from GAPS.md.
 */
public interface ModelFactory {

    Model createModel(EntityId arg0, ShapeName arg1, ShapeInfo arg2);
}
