package zenratia.client.view.object;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;

import zenratia.shape.ShapeName;

/**
 *  Creates the model of an entity's shape.
 */
public interface ModelFactory {

    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo );
}
