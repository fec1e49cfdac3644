/*
 * Holds one display mode as a value whose fields are set only in the constructor. Two instances
 * with the same resolution, frequency, bit depth and fullscreen flag are equal and hash alike, so
 * modes can be compared or kept in sets and maps by value. toString gives a form such as
 * "ModeInfo[1920 x 1080, 60 Hz, 32 bpp, fullscreen]".
 */
package zenratia.client.opengl;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  One display mode: its resolution, refresh rate, bit depth and whether
 *  it is a fullscreen or a windowed mode.
 */
public class ModeInfo {

    static Logger log = LoggerFactory.getLogger(ModeInfo.class);

    private Resolution resolution;
    private int frequency;
    private int bitsPerPixel;
    private boolean fullscreen;

    public ModeInfo( Resolution resolution, int frequency, int bitsPerPixel, boolean fullscreen ) {
        this.resolution = resolution;
        this.frequency = frequency;
        this.bitsPerPixel = bitsPerPixel;
        this.fullscreen = fullscreen;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // The instanceof test also returns false for null and accepts subclasses.
        if( !(o instanceof ModeInfo) ) {
            return false;
        }
        ModeInfo other = (ModeInfo)o;
        // Objects.equals lets two null resolutions match without throwing.
        return Objects.equals(resolution, other.resolution)
                && frequency == other.frequency
                && bitsPerPixel == other.bitsPerPixel
                && fullscreen == other.fullscreen;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal modes always land in the same
        // hash bucket.
        return Objects.hash(resolution, frequency, bitsPerPixel, fullscreen);
    }

    @Override
    public String toString() {
        return "ModeInfo[" + resolution + ", " + frequency + " Hz, " + bitsPerPixel + " bpp, "
                + (fullscreen ? "fullscreen" : "windowed") + "]";
    }
}
