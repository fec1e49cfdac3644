package zenratia.client.net;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.ListBox;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenratia.client.net.character.ClothingEditor;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.client.net.LobbyJobsTest.f;

/**
 *  The Appearance page's preview, in the real lobby: the painted skin
 *  texture of the model follows the colour and clothing choices.
 */
public class AppearancePreviewTest {

    @TempDir
    File root;

    private final LobbyJobsTest lobby = new LobbyJobsTest();

    @BeforeAll
    static void settings() throws Exception {
        ConnectJobsTest.settings();
    }

    @AfterEach
    void stop() {
        lobby.stop();
    }

    ConnectJobsTest.Program p() {
        return f(lobby, "p");
    }

    LobbyState lobby() {
        return f(lobby, "lobby");
    }

    /** The diffuse texture of the preview's skin, or null before there is a model. */
    Texture painted() {
        Texture[] found = new Texture[1];
        lobby().getViewState().getRoot().depthFirstTraversal(s -> {
                if( s instanceof Geometry && "SkinGrid".equals(((Geometry)s).getMaterial().getName()) ) {
                    found[0] = ((Geometry)s).getMaterial().getTextureParam("DiffuseMap").getTextureValue();
                }
            });
        return found[0];
    }

    /** Whether the painted pixel is the colour. */
    boolean is( int x, int y, ColorRGBA c ) {
        Texture t = painted();
        if( t == null || t.getImage().getWidth() != 256 ) {
            return false;
        }
        ColorRGBA p = ImageRaster.create(t.getImage()).getPixel(x, y);
        return Math.abs(p.r - c.r) < 0.01f && Math.abs(p.g - c.g) < 0.01f && Math.abs(p.b - c.b) < 0.01f;
    }

    /** Picks a colour with the page's chooser, opened by the button. */
    void choose( Object page, String button, ColorRGBA color ) throws Exception {
        p().run(() -> {
            ((ActionButton)f(page, button)).click();
            ((ColorChooser)f(page, "colorChooser")).setColor(color);
        });
    }

    @Test
    void thePreviewIsRepaintedForEachColourAndClothingChoice() throws Exception {
        lobby.root = root;
        lobby.openLobby();
        lobby.press("Create Character");
        lobby.press("Next");
        lobby.press("Next");
        assertEquals("Appearance", p().call(lobby::title));
        Object page = lobby.page(4);
        ColorRGBA burlap = new ColorRGBA(0.62f, 0.52f, 0.36f, 1);
        // The shirt (cells y 0-15) and the skin below the shorts (y 24-31)
        p().waitFor("the preview", () -> lobby().getViewState().isEnabled()
                                             && is(4, 40, burlap) && is(4, 250, f(page, "skinColor")));

        ColorRGBA blue = new ColorRGBA(0.1f, 0.2f, 0.9f, 1);
        choose(page, "skinColorButton", blue);
        p().waitFor("blue skin", () -> is(4, 250, blue));
        assertTrue(p().call(() -> is(4, 40, burlap)));

        Texture before = p().call(this::painted);
        choose(page, "hairColorButton", ColorRGBA.Yellow);
        p().waitFor("the preview rebuilt", () -> painted() != before && is(4, 250, blue));

        // Removing the shirt bares the skin, wearing a linen one paints it
        p().run(() -> ((ListBox<?>)f(page, "wornClothingList")).getSelectionModel().setSelection(0));
        lobby.press("Remove");
        p().waitFor("no shirt", () -> is(4, 40, blue));
        p().run(() -> ((ClothingEditor)f(page, "clothingConfig")).setClothingTemplate(
                lobby.editor().getClothingTemplateIndex().getTemplate("Linen Shirt")));
        lobby.press("Wear");
        p().waitFor("a linen shirt", () -> is(4, 40, new ColorRGBA(0.9f, 0.88f, 0.82f, 1)));

        // The skin's Reset puts its default back, on the character and so in the preview
        ColorRGBA skin = f(page, "defaultSkinColor");
        p().run(() -> {
            java.util.List<ActionButton> resets = new java.util.ArrayList<>();
            ((com.jme3.scene.Node)page).depthFirstTraversal(n -> {
                if( n instanceof ActionButton && "Reset".equals(((ActionButton)n).getText()) ) resets.add((ActionButton)n);
            });
            resets.get(1).click();
        });
        p().waitFor("the default skin", () -> is(4, 250, skin));
    }
}
