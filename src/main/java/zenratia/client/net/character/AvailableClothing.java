/*
 * Watches the entities whose ClothingInfo parent is the given world entity and that also carry
 * ObjectName and ShapeInfo, and keeps a map from each entity's clothing info name to its shape
 * name. The inner container turns each added or changed entity into a ClothingShape job; the job
 * state runs runOnWorker to resolve the names, then runOnUpdate to write them into the map.
 * Removals edit the map directly during update. Each change to the map bumps version, so
 * VersionedReference holders can poll for changes. start must be called before update, update must
 * be called repeatedly to apply entity changes, and stop ends tracking.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityCriteria;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashMap;
import java.util.Map;

import zenratia.character.ClothingTemplateIndex;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks the available clothing entities of the world and indexes
 *  their shape names by clothing info name.
 *
 */
public class AvailableClothing implements VersionedObject<AvailableClothing>
{
    static Logger log = LoggerFactory.getLogger(AvailableClothing.class);

    /**
     * Bumped on every indexed or removed shape so VersionedReference holders can see that the map
     * changed.
     */
    private long version = 0;

    private EntityData ed;
    private EntityId worldEntity;
    private ClothingTemplateIndex templateIndex;
    private ClothingShapeContainer shapes;

    /**
     * Keyed by ClothingInfo name. A later shape with the same info name replaces the earlier
     * entry. Only indexShape and removeObject write here.
     */
    private Map<String, String> clothingShapes = new HashMap<>();
    
    /**
     * Runs the ClothingShape jobs; map writes therefore happen only in runOnUpdate and in
     * removeObject.
     */
    private JobState jobState; 
    
    public AvailableClothing( EntityData ed, EntityId worldEntity, 
                              ClothingTemplateIndex templateIndex, JobState jobState )
    {
        this.ed = ed;
        this.worldEntity = worldEntity;
        this.templateIndex = templateIndex;
        // The container is created here but tracks nothing until start is called.
        this.shapes = new ClothingShapeContainer(ed, worldEntity);
        this.jobState = jobState;
    }

    public long getVersion()
    {
        return version;
    }

    public AvailableClothing getObject()
    {
        return this;
    }

    public VersionedReference<AvailableClothing> createReference()
    {
        // The reference compares getVersion against the value it saw last, so it reports a change
        // after any indexShape or removeObject call.
        return new VersionedReference(this);
    }

    public String getClothingShape( String infoName )
    {
        // Returns null for an unknown name, and also while the job for a newly added entity has
        // not yet reached runOnUpdate.
        return clothingShapes.get(infoName);
    }

    public ClothingTemplateIndex getClothingTemplateIndex()
    {
        return templateIndex;
    }
    
    public void start()
    {
        log.trace("start()");
        shapes.start();
    }

    public void update()
    {
        // Applies pending entity changes, which calls the container's addObject, updateObject and
        // removeObject callbacks below.
        shapes.update();
    }

    public void stop()
    {
        log.trace("stop()");
        this.shapes.stop();
    } 
    
    /**
     * Reached only from ClothingShape.runOnUpdate, after runOnWorker has filled in the names.
     */
    protected void indexShape( ClothingShape shape )
    {
        if( log.isTraceEnabled() ) log.trace("indexShape(" + shape + ")");
        clothingShapes.put(shape.infoName, shape.shapeName);
        version++;        
    }

    protected class ClothingShapeContainer extends EntityContainer<ClothingShape>
    {
        public ClothingShapeContainer( EntityData ed, EntityId worldEntity )
        {
            // Only entities whose ClothingInfo parent field equals worldEntity and that have all
            // three components are delivered.
            super( ed, new EntityCriteria()
                            .set( Filters.fieldEquals(ClothingInfo.class, "parent", worldEntity),
                                  ClothingInfo.class, ObjectName.class, ShapeInfo.class ) );
        }

        @Override
        protected ClothingShape[] getArray()
        {
            return super.getArray();
        }

        @Override
        protected ClothingShape addObject( Entity e )
        {
            if( log.isTraceEnabled() ) log.trace("addObject(" + e.getId() + ")");
            ClothingShape result = new ClothingShape(e);
            // The map is not written here; the names are resolved in the job, and the map is
            // filled when the job's runOnUpdate runs.
            jobState.execute(result, 0);                        
            return result;
        }

        @Override
        protected void updateObject( ClothingShape object, Entity e )
        {
            if( log.isTraceEnabled() ) log.trace("updateObject(" + e.getId() + ")");
            // The same job object is queued again, so runOnWorker reads its stored entity once
            // more and runOnUpdate overwrites this shape's map entry.
            jobState.execute(object, 0);
        }

        @Override
        protected void removeObject( ClothingShape object, Entity e )
        {
            if( log.isTraceEnabled() ) log.trace("removeObject(" + e.getId() + ")");
            // The two-argument remove deletes the entry only while it still maps to this shape's
            // shape name, so another shape with the same info name that replaced it stays indexed.
            clothingShapes.remove(object.infoName, object.shapeName);
            // Bumped even when the remove matched nothing.
            version++;
        }
    }

    protected class ClothingShape implements Job
    {
        private Entity entity;
        
        /**
         * volatile because these fields are written in runOnWorker and read in runOnUpdate,
         * removeObject and toString.
         */
        private volatile String infoName;
        private volatile String objectName;
        private volatile String shapeName;

        public ClothingShape( Entity e )
        {
            this.entity = e;
        }

        public void runOnWorker()
        {
            // All three components are present, because the container criteria require them.
            ObjectName on = entity.get(ObjectName.class);
            ClothingInfo info = entity.get(ClothingInfo.class);
            ShapeInfo shapeInfo = entity.get(ShapeInfo.class);
            infoName = info.getName();
            objectName = on.getName(ed);
            shapeName = shapeInfo.getShapeName(ed);
        }

        public double runOnUpdate()
        {
            indexShape(this);    
            // Returns 0 after indexing this shape.
            return 0;
        }
        
        @Override
        public String toString()
        {
            return "ClothingShape[entity:" + entity 
                        + ", infoName:" + infoName 
                        + ", objectName:" + objectName
                        + ", shapeName:" + shapeName
                        + "]";
        }
    }

}
