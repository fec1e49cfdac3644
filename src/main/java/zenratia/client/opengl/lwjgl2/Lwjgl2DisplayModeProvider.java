/*
 * Reports LWJGL 2 display modes as ModeInfo records. The static block loads the native lwjgl
 * library before the static screenMode field reads the desktop mode, because static initializers
 * run in textual order. screenMode is captured once and kept for the life of the class, while
 * getCurrentDisplayMode reads the desktop mode again on every call. getDisplayModes lists each
 * available mode and can add a second, windowed entry for fullscreen-capable modes that match the
 * desktop.
 */
package zenratia.client.opengl.lwjgl2;

import com.jme3.system.NativeLibraryLoader;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.opengl.DisplayModeProvider;
import zenratia.client.opengl.ModeInfo;
import zenratia.client.opengl.Resolution;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lwjgl2DisplayModeProvider implements DisplayModeProvider {
    static Logger log = LoggerFactory.getLogger(Lwjgl2DisplayModeProvider.class);

    static {
        // Must stay above screenMode so the native library is loaded before Display is first used.
        NativeLibraryLoader.loadNativeLibrary("lwjgl", true);
    }

    private static ModeInfo screenMode = toModeInfo(Display.getDesktopDisplayMode());

    /**
     * Marks the mode as fullscreen exactly when LWJGL reports it as fullscreen capable.
     */
    protected static ModeInfo toModeInfo(DisplayMode mode) {
        return toModeInfo(mode, mode.isFullscreenCapable());
    }

    protected static ModeInfo toModeInfo(DisplayMode mode, boolean fullscreen) {
        return new ModeInfo(new Resolution(mode.getWidth(), mode.getHeight()),
                            mode.getFrequency(), mode.getBitsPerPixel(),
                            fullscreen);
    }

    @Override
    public List<ModeInfo> getDisplayModes() {
        try {
            List<ModeInfo> results = new ArrayList<>();
            for( DisplayMode mode : Display.getAvailableDisplayModes() ) {
                if( mode.isFullscreenCapable() ) {
                    results.add(toModeInfo(mode));
                    // A fullscreen mode also gets a windowed copy when its depth equals the
                    // desktop's and its integer frequency differs by at most 1. With a 60 Hz
                    // desktop, 59, 60 and 61 pass and 58 fails.
                    if( mode.getBitsPerPixel() == screenMode.getBitsPerPixel()
                        && Math.abs(mode.getFrequency() - screenMode.getFrequency()) < 2 ) {
                        results.add(toModeInfo(mode, false));
                    }
                } else {
                    results.add(toModeInfo(mode, false));
                }
            }
            return results;
        } catch( LWJGLException e ) {
            // Turns the checked LWJGLException into an unchecked one, so callers get no partial
            // list.
            throw new RuntimeException("Error retrieving display modes", e);
        }
    }

    @Override
    public ModeInfo getCurrentDisplayMode() {
        return toModeInfo(Display.getDesktopDisplayMode());
    }

    @Override
    public ModeInfo getScreenDisplayMode() {
        return screenMode;
    }
}
