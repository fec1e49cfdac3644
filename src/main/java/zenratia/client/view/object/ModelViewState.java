/*
 * Runs in a fixed order every frame. First it publishes the avatar id into the holder whose
 * reference the model factory was given. Then it applies entity-set changes in turn: removals,
 * additions, and changed shapes, which are renamed or rebuilt. Last it relights and places every
 * model. The models map and the root node always hold the same models, because every add and
 * remove touches both. cleanup releases the entity set and detaches everything.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.Position;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.LightUtils;
import com.simsilica.thread.JobState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.WorldViewState;
import zenratia.net.DataSession;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws the character models: one model, made by a RigModelFactory, for
 *  every entity with a Position and a ShapeInfo naming a character model,
 *  kept where the entity is and removed when it goes.  Like the world's
 *  leaves, models are placed relative to the corner of the leaf the avatar
 *  is in (x and z) and absolute in y.
 */
public class ModelViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ModelViewState.class);

    /**
     * Prefix checked by getCharacterShape; entities whose shape name lacks it get no model.
     */
    public static final String CHARACTER_MODELS = "Models/Characters/";

    private EntityData ed;
    private EntitySet entities;
    private ModelFactory factory;
    /**
     * The factory reads this through a reference, so it sees the avatar id as update changes it.
     */
    private final VersionedHolder<EntityId> avatarId = new VersionedHolder<>();
    private final Map<EntityId, Model> models = new HashMap<>();
    private final Node root = new Node("Models");

    public ModelViewState() {
    }

    @Override
    protected void initialize( Application app ) {
        GameSessionState session = getState(GameSessionState.class, true);
        this.ed = session.getEntityData();
        DataSession data = session.getDataSession();
        this.factory = new RigModelFactory(session.getShapeFactory(), app.getAssetManager(),
                                           avatarId.createReference(), data::getCellArray,
                                           getState(JobState.class, true));
        // Created here, read only through applyChanges in update, and released in cleanup.
        this.entities = ed.getEntities(ShapeInfo.class, Position.class);
    }

    @Override
    protected void cleanup( Application app ) {
        entities.release();
        for( Model model : models.values() ) {
            model.getNode().removeFromParent();
        }
        models.clear();
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        AvatarState avatar = getState(AvatarState.class);
        // updateObject changes the holder only when the id differs, so the reference sees a new
        // version only on a real avatar change.
        avatarId.updateObject(avatar.getAvatarId());

        if( entities.applyChanges() ) {
            removeModels(entities.getRemovedEntities());
            for( Entity e : entities.getAddedEntities() ) {
                addModel(e);
            }
            for( Entity e : entities.getChangedEntities() ) {
                updateShape(e);
            }
        }

        Vec3d pos = avatar.getPosition();
        // Leaf corner, 32 units wide. For an avatar at x = -5, z = 70: floor(-5/32)*32 = -32 and
        // floor(70/32)*32 = 64, so an entity at x = -10 is drawn at x = 22. y stays 0, which keeps
        // heights absolute.
        Vec3d center = new Vec3d(Math.floor(pos.x / 32) * 32, 0, Math.floor(pos.z / 32) * 32);
        WorldViewState world = getState(WorldViewState.class);
        for( Model model : models.values() ) {
            // A model exists only for an entity added from this set and goes when that entity is
            // removed, so the lookup finds it.
            Vec3d loc = entities.getEntity(model.getEntityId()).get(Position.class).getLocation();
            // Samples the cell one above the floored position; for example, an entity at y = 10.4
            // reads the light at y = 11.
            Integer light = world == null ? null : world.getWorldLightIfPresent((int)Math.floor(loc.x),
                                                                               (int)Math.floor(loc.y) + 1,
                                                                               (int)Math.floor(loc.z));
            // A null or negative light keeps the last lighting, which is direct sun from addModel
            // until a real light is found.
            if( light != null && light >= 0 ) {
                model.setLighting(light);
            }
            model.update(loc.subtract(center));
        }
    }

    protected ShapeName getCharacterShape( Entity e ) {
        String name = e.get(ShapeInfo.class).getShapeName(ed);
        // Null for a missing name or a non-character shape, so addModel makes no model.
        return name != null && name.startsWith(CHARACTER_MODELS) ? ShapeName.parse(name) : null;
    }

    protected void addModel( Entity e ) {
        ShapeName name = getCharacterShape(e);
        if( name == null ) {
            return;
        }
        log.info("Adding model:" + name + " for:" + e.getId());
        Model model = factory.createModel(e.getId(), name, e.get(ShapeInfo.class));
        // Starts in direct sun so the model is lit before the world has a light value for its
        // cell.
        model.setLighting(LightUtils.DIRECT_SUN);
        models.put(e.getId(), model);
        root.attachChild(model.getNode());
    }

    protected void updateShape( Entity e ) {
        Model model = models.get(e.getId());
        ShapeName name = getCharacterShape(e);
        // Same full name means only the add-ons differ, so the model is kept and renamed. With no
        // model, a non-character shape, or another full name, it is rebuilt instead, and addModel
        // skips shapes that are not characters.
        if( model != null && name != null
            && model.getShapeName().getFullName().equals(name.getFullName()) ) {
            model.setShapeName(name);
            return;
        }
        // Wraps the one entity in a set to reuse removeModels, which ignores an id that has no
        // model.
        removeModels(Set.of(e));
        addModel(e);
    }

    protected void removeModels( Set<Entity> removed ) {
        for( Entity e : removed ) {
            Model model = models.remove(e.getId());
            if( model != null ) {
                model.getNode().removeFromParent();
            }
        }
    }
}
