/*
 * Stands in for jME 3.5.2's com.jme3.app.state.ScreenshotAppState (same package, so it shadows the
 * served class, which nothing else in the jME jars uses) with the newer API the client uses: capture
 * listeners that are handed each shot as a CaptureInfo holding its pixels. Like the served class it
 * takes a shot on the Print Screen key or takeScreenshot(), reading the frame after the last view
 * has rendered, and writes it as a PNG named folder + prefix + counter.
 */
package com.jme3.app.state;

import com.jme3.app.Application;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.system.JmeSystem;
import com.jme3.texture.FrameBuffer;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes screenshots of the whole window. Shot files are named filePath + prefix + index + ".png",
 * where the prefix is the application's class name and the index counts up from the one given.
 */
public class ScreenshotAppState extends AbstractAppState implements ActionListener, SceneProcessor {

    static Logger log = LoggerFactory.getLogger(ScreenshotAppState.class);

    private static final String MAPPING = "ScreenShot";

    private final String filePath;
    private long shotIndex;
    private String shotName;
    private boolean capture = false;

    private InputManager inputManager;
    private ViewPort last;
    private Renderer renderer;
    private RenderManager rm;
    private ByteBuffer outBuf;
    private int width;
    private int height;

    private final List<Consumer<CaptureInfo>> listeners = new CopyOnWriteArrayList<>();

    /**
     * The path is put in front of each file name as it is, so a folder needs its trailing
     * separator; "" writes into the working directory. The first shot gets shotIndex + 1.
     */
    public ScreenshotAppState( String filePath, long shotIndex ) {
        this.filePath = filePath;
        this.shotIndex = shotIndex;
    }

    /**
     * The listener is called on the render thread after each shot's file is written.
     */
    public void addCaptureListener( Consumer<CaptureInfo> listener ) {
        listeners.add(listener);
    }

    public void removeCaptureListener( Consumer<CaptureInfo> listener ) {
        listeners.remove(listener);
    }

    /**
     * Asks for a shot of the next frame.
     */
    public void takeScreenshot() {
        capture = true;
    }

    @Override
    public void initialize( AppStateManager stateManager, Application app ) {
        if( !super.isInitialized() ) {
            inputManager = app.getInputManager();
            inputManager.addMapping(MAPPING, new KeyTrigger(KeyInput.KEY_SYSRQ));
            inputManager.addListener(this, MAPPING);

            List<ViewPort> views = app.getRenderManager().getPostViews();
            last = views.get(views.size() - 1);
            last.addProcessor(this);

            shotName = app.getClass().getSimpleName();
        }
        super.initialize(stateManager, app);
    }

    /**
     * Serves both as the app state's and as the scene processor's cleanup.
     */
    @Override
    public void cleanup() {
        if( inputManager != null ) {
            inputManager.deleteMapping(MAPPING);
            inputManager.removeListener(this);
            inputManager = null;
        }
        // Cleared first, because removeProcessor() calls back into cleanup().
        ViewPort view = last;
        if( view != null ) {
            last = null;
            view.removeProcessor(this);
        }
        super.cleanup();
    }

    @Override
    public void onAction( String name, boolean isPressed, float tpf ) {
        if( isPressed ) {
            capture = true;
        }
    }

    @Override
    public void initialize( RenderManager rm, ViewPort vp ) {
        this.renderer = rm.getRenderer();
        this.rm = rm;
        reshape(vp, vp.getCamera().getWidth(), vp.getCamera().getHeight());
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized() && renderer != null;
    }

    @Override
    public void reshape( ViewPort vp, int w, int h ) {
        outBuf = BufferUtils.createByteBuffer(w * h * 4);
        width = w;
        height = h;
    }

    @Override
    public void preFrame( float tpf ) {
    }

    @Override
    public void postQueue( RenderQueue rq ) {
    }

    @Override
    public void postFrame( FrameBuffer out ) {
        if( !capture ) {
            return;
        }
        capture = false;

        // Read the whole frame, then put back the current camera's view port.
        Camera cam = rm.getCurrentCamera();
        int viewX = (int)(cam.getViewPortLeft() * cam.getWidth());
        int viewY = (int)(cam.getViewPortBottom() * cam.getHeight());
        int viewWidth = (int)((cam.getViewPortRight() - cam.getViewPortLeft()) * cam.getWidth());
        int viewHeight = (int)((cam.getViewPortTop() - cam.getViewPortBottom()) * cam.getHeight());

        renderer.setViewPort(0, 0, width, height);
        outBuf.clear();
        renderer.readFrameBuffer(out, outBuf);
        renderer.setViewPort(viewX, viewY, viewWidth, viewHeight);

        shotIndex++;
        File file = new File(filePath + shotName + shotIndex + ".png").getAbsoluteFile();
        log.info("Saving screenshot to:" + file);
        try {
            writeImageFile(file);
        } catch( IOException e ) {
            log.error("Error while saving screenshot:" + file, e);
        }

        // The listeners get a copy, so a later shot cannot change pixels they still use.
        ByteBuffer copy = BufferUtils.createByteBuffer(width * height * 4);
        outBuf.clear();
        copy.put(outBuf).flip();
        CaptureInfo info = new CaptureInfo(file, width, height, copy);
        for( Consumer<CaptureInfo> listener : listeners ) {
            listener.accept(info);
        }
    }

    @Override
    public void setProfiler( AppProfiler profiler ) {
    }

    protected void writeImageFile( File file ) throws IOException {
        try( OutputStream out = new FileOutputStream(file) ) {
            JmeSystem.writeImageFile(out, "png", outBuf, width, height);
        }
    }

    /**
     * One shot: the file it was written to and its pixels, RGBA8 with the bottom row first.
     */
    public static class CaptureInfo {
        private final File file;
        private final int width;
        private final int height;
        private final ByteBuffer outputBuffer;

        public CaptureInfo( File file, int width, int height, ByteBuffer outputBuffer ) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.outputBuffer = outputBuffer;
        }

        /**
         * The pixels, width * height * 4 bytes.
         */
        public ByteBuffer getOutputBuffer() {
            return outputBuffer;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[file:" + file
                    + ", size:" + width + "x" + height + "]";
        }
    }
}
