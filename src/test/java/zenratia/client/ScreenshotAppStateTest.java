/*
 * Checks jME's ScreenshotAppState: a requested shot must be written as a numbered PNG and handed
 * to capture listeners. The test uses a RenderManager over a renderer that always reads back a
 * fixed 8x4 frame. The state is first initialized against a minimal application, so it adds itself
 * to the GUI viewport. The test then calls initialize and postFrame itself, first with no request,
 * which must capture nothing, and then after each takeScreenshot.
 */
package zenratia.client;

import com.jme3.app.LegacyApplication;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.InputManager;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.dummy.DummyMouseInput;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.system.NullRenderer;
import com.jme3.texture.FrameBuffer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A headless context never renders, so the test plays the render loop's part itself: a renderer
 * whose frame is a red bottom row over blue, and the scene processor calls the engine would make.
 */
public class ScreenshotAppStateTest {

    /**
     * Used for both the camera and the read-back buffer, so the W * H * 4 bytes the state reads
     * match what the renderer writes.
     */
    static final int W = 8;
    static final int H = 4;

    static class ShotApp extends LegacyApplication {
        ShotApp( RenderManager rm ) {
            // Only the render manager and an input manager are set, which is enough for the state
            // to initialize and add itself to the GUI viewport.
            this.renderManager = rm;
            this.inputManager = new InputManager(new DummyMouseInput(), new DummyKeyInput(), null, null);
        }
    }

    static class FrameRenderer extends NullRenderer {
        @Override
        public void readFrameBuffer( FrameBuffer fb, ByteBuffer buf ) {
            // GL order: the first row read is the bottom of the window.
            for( int i = 0; i < W * H; i++ ) {
                // Pixels 0 to W-1 are the bottom row and are red; all others are blue. The bytes
                // are in R, G, B, A order with full alpha.
                boolean bottom = i < W;
                buf.put(i * 4, (byte)(bottom ? 255 : 0));
                buf.put(i * 4 + 1, (byte)0);
                buf.put(i * 4 + 2, (byte)(bottom ? 0 : 255));
                buf.put(i * 4 + 3, (byte)255);
            }
        }
    }

    @Test
    public void shotIsWrittenAsPngAndHandedToListeners( @TempDir Path dir ) throws Exception {
        RenderManager rm = new RenderManager(new FrameRenderer());
        Camera cam = new Camera(W, H);
        ViewPort gui = rm.createPostView("Gui Default", cam);
        ShotApp app = new ShotApp(rm);

        // With 41 given, the first file is numbered 42 and the next 43. The name begins with the
        // application's class name, ShotApp.
        ScreenshotAppState shots = new ScreenshotAppState(dir.toString() + File.separator, 41);
        List<ScreenshotAppState.CaptureInfo> captured = new ArrayList<>();
        shots.addCaptureListener(captured::add);
        shots.initialize(app.getStateManager(), app);
        assertTrue(gui.getProcessors().contains(shots));

        // What RenderManager does for the last view
        shots.initialize(rm, gui);
        rm.setCamera(cam, false);
        shots.postFrame(null);
        assertTrue(captured.isEmpty(), "no shot without a request");

        shots.takeScreenshot();
        shots.postFrame(null);

        File file = new File(dir.toFile(), "ShotApp42.png");
        assertTrue(file.exists(), "missing " + file);
        BufferedImage img = ImageIO.read(file);
        assertEquals(W, img.getWidth());
        assertEquals(H, img.getHeight());
        // In the PNG, row H-1 is the bottom row, so the GL rows were flipped: the bottom is red
        // and the top row is blue.
        assertEquals(0xFF0000, img.getRGB(0, H - 1) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(0, 0) & 0xFFFFFF);

        assertEquals(1, captured.size());
        ByteBuffer pixels = captured.get(0).getOutputBuffer();
        assertEquals(W * H * 4, pixels.remaining());
        // The listener's buffer keeps GL order. Byte 0 is the red of the first bottom pixel, and
        // byte W * 4 + 2 is the blue of the first pixel in the second row.
        assertEquals((byte)255, pixels.get(0));
        assertEquals((byte)255, pixels.get(W * 4 + 2));

        shots.takeScreenshot();
        shots.postFrame(null);
        // A second request writes the next number and reaches the listener again.
        assertTrue(new File(dir.toFile(), "ShotApp43.png").exists());
        assertEquals(2, captured.size());
    }
}
