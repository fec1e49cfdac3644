/*
 * Builds character models through RigModelFactory inside a headless app and checks them once the
 * parts that finish later are in. Work that touches the scene runs on the app thread through
 * app.call or app.run, and waitFor polls until a condition holds. The pixel(), near() and effect()
 * helpers read a model's painted diffuse texture and its EffectType override. The second test
 * drives BodyEffectDecorator on its own on a bare node, with no app.
 */
package zenratia.client.view.object;

import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.MaterialDef;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.thread.JobState;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zenratia.client.HeadlessWorldApp;
import zenratia.client.character.BodyEffectDecorator;
import zenratia.fabric.FabricConfig;
import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.FabricUtils;
import zenratia.fabric.ShapeConfig;
import zenratia.shape.ShapeCache;
import zenratia.shape.ShapeName;
import zenratia.shape.ShapeRegistryBuilder;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  RigModelFactory builds a character entity's model from its shape name:
 *  the placeholder model, its rig and center of mass, painted skin and
 *  clothing and the body effect, repainted when the add-ons change.
 */
public class RigModelFactoryTest {

    /**
     * Only the first test sets this; stop() skips it when it is null.
     */
    private HeadlessWorldApp app;

    @AfterEach
    void stop() {
        if( app != null ) {
            app.stop(true);
        }
    }

    static ColorRGBA pixel( Spatial model, String material, int x, int y ) {
        // A one-element array lets the lambda store what it finds; with several matches the last
        // one visited wins, and with none it stays null.
        Geometry[] found = new Geometry[1];
        model.depthFirstTraversal(s -> {
                if( s instanceof Geometry && material.equals(((Geometry)s).getMaterial().getName()) ) {
                    found[0] = (Geometry)s;
                }
            });
        Texture t = found[0].getMaterial().getTextureParam("DiffuseMap").getTextureValue();
        return ImageRaster.create(t.getImage()).getPixel(x, y);
    }

    static boolean near( ColorRGBA c, float r, float g, float b ) {
        // Alpha is not compared, and each colour channel may differ by less than 0.01.
        return Math.abs(c.r - r) < 0.01f && Math.abs(c.g - g) < 0.01f && Math.abs(c.b - b) < 0.01f;
    }

    /** The value of the spatial's EffectType override, 0 without one. */
    static int effect( Spatial spatial ) {
        for( MatParamOverride o : spatial.getLocalMatParamOverrides() ) {
            if( "EffectType".equals(o.getName()) ) {
                return (Integer)o.getValue();
            }
        }
        return 0;
    }

    @Test
    void buildsADecoratedModelForACharacterEntity() throws Exception {
        app = HeadlessWorldApp.startApp();
        FabricConfig.loadAssets(app.getAssetManager());
        ShapeConfig.loadAssets(app.getAssetManager());
        CellArray shirt = new CellArray(32, 32, 4);
        shirt.setCell(0, 0, 0, FabricUtils.toCell(0, FabricTypeIndex.findType("Burlap", "Natural")));
        // Id 7 matches the fab:7 add-on of the shape name below, and the factory reads clothing
        // through store::get.
        Map<CellArrayId, CellArray> store = Map.of(CellArrayId.fromString("7"), shirt);
        // The holder names entity 1 as the player's avatar, so the model made for entity 1 below
        // is the one that stays hidden.
        VersionedHolder<EntityId> avatar = new VersionedHolder<>(new EntityId(1));
        RigModelFactory factory = new RigModelFactory(new ShapeCache(ShapeRegistryBuilder.clientRegistry(null, null)),
                                                      app.getAssetManager(), avatar.createReference(), store::get,
                                                      app.getStateManager().getState(JobState.class));

        // sc:ff336699 gives the skin colour: 0x33, 0x66 and 0x99 over 255 are 0.2, 0.4 and 0.6,
        // the values checked at pixel 100,100.
        ShapeName name = ShapeName.parse("Models/Characters/human-male/human-male[sc:ff336699,fab:7,fx:2]");
        RigModel model = app.call(() -> (RigModel)factory.createModel(new EntityId(5), name, new ShapeInfo(0, 1)));
        RigModel mine = app.call(() -> (RigModel)factory.createModel(new EntityId(1), name, new ShapeInfo(0, 1)));
        RigModel bad = app.call(() -> (RigModel)factory.createModel(new EntityId(6), ShapeName.parse("Models/Characters/none/none"),
                                                                       new ShapeInfo(0, 0.5)));
        // The rigs and the fallback child arrive later, so the test waits for all three models
        // before reading them.
        app.waitFor("the models", () -> model.getCharacterRig() != null && mine.getCharacterRig() != null
                                         && bad.getNode().getQuantity() == 1);
        Spatial spatial = app.call(() -> model.getNode().getChild(0));
        assertEquals("human-male", spatial.getName());
        // The entity id is stored on the spatial as long user data under "oid".
        assertEquals(5L, (Long)spatial.getUserData("oid"));
        assertTrue(bad.getNode().getChild(0).getName().startsWith("bad:"), "a missing model is a debug sphere");

        // Skin colour where nothing is worn, the shirt's fabric where it is
        assertTrue(near(pixel(spatial, "SkinGrid", 100, 100), 0.2f, 0.4f, 0.6f));
        // Pixel 4,4 lies inside the texture area of shirt cell 0,0,0, so it shows burlap.
        assertTrue(near(pixel(spatial, "SkinGrid", 4, 4), 0.62f, 0.52f, 0.36f));
        // The shape name carries no accessory add-on, so the hat stays culled.
        assertEquals(Spatial.CullHint.Always, ((Node)spatial).getChild("hat").getLocalCullHint(), "no accessories");
        assertEquals(2, effect(spatial), "the fx:2 add-on sets the stone effect");

        // Placed and shown, except the player's own avatar; the center of mass is 0.9 up
        Vec3d offset = app.call(() -> {
            model.update(new Vec3d(10, 20, 30));
            mine.update(new Vec3d(0, 0, 0));
            // Refreshes world transforms and bounds after the moves, before the centre offset is
            // read.
            model.getNode().updateGeometricState();
            return model.getCenterOffset();
        });
        assertEquals(0.9, offset.y, 0.001);
        assertEquals(0, offset.x, 0.001);
        assertEquals(Spatial.CullHint.Inherit, spatial.getLocalCullHint());
        // Entity 1 matches the avatar reference, so its model stays culled after update.
        assertEquals(Spatial.CullHint.Always, mine.getNode().getChild(0).getLocalCullHint());

        // A new skin colour repaints the same spatial
        app.run(() -> model.setShapeName(ShapeName.parse("Models/Characters/human-male/human-male[sc:ffff0000,fab:7]")));
        app.waitFor("red skin", () -> near(pixel(spatial, "SkinGrid", 100, 100), 1, 0, 0));
        // The repaint reuses the spatial instead of rebuilding the model, and fab:7 in the new
        // name keeps the shirt painted.
        assertSame(spatial, app.call(() -> model.getNode().getChild(0)));
        assertTrue(near(pixel(spatial, "SkinGrid", 4, 4), 0.62f, 0.52f, 0.36f));

        // Dropping the clothing add-ons still applies the rest: the ghost effect
        app.run(() -> model.setShapeName(ShapeName.parse("Models/Characters/human-male/human-male[fx:1]")));
        // fx:1 is the ghost effect, and the override value changes on the same spatial.
        app.waitFor("the ghost effect", () -> effect(spatial) == 1);
    }

    @Test
    void clearingTheGhostEffectRestoresTheBlendOfASharedMaterial() {
        // The undo actions run in no fixed order across geometries, so several bodies are tried
        for( int i = 0; i < 10; i++ ) {
            // One material is shared by three geometries, so every geometry's undo writes the same
            // render state, and the last undo to run decides the final blend mode.
            Material shared = new Material(new MaterialDef(null, "shared"));
            Node body = new Node("body");
            for( int g = 0; g < 3; g++ ) {
                Geometry geom = new Geometry("part" + g);
                geom.setMaterial(shared);
                body.attachChild(geom);
            }
            BodyEffectDecorator decorator = new BodyEffectDecorator("fx");
            decorator.setSpatial(body);
            decorator.setShapeName(ShapeName.parse("Models/Characters/human-male/human-male[fx:1]"));
            // fx:1 switches the shared material to additive alpha blending.
            decorator.apply();
            assertEquals(BlendMode.AlphaAdditive, shared.getAdditionalRenderState().getBlendMode());
            decorator.setShapeName(ShapeName.parse("Models/Characters/human-male/human-male"));
            decorator.apply();
            // A name without add-ons must bring the blend back to Off whatever order the undos ran
            // in.
            assertEquals(BlendMode.Off, shared.getAdditionalRenderState().getBlendMode());
        }
    }
}
