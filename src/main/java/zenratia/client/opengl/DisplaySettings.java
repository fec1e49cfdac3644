package zenratia.client.opengl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The display choices made on the splash window: the display mode and
 *  the number of MSAA samples (0 for none).  Saved as JSON in the startup
 *  settings.
 */
public class DisplaySettings {

    static Logger log = LoggerFactory.getLogger(DisplaySettings.class);

    private ModeInfo mode;
    private int msaaSamples;

    public DisplaySettings( ModeInfo mode, int msaaSamples ) {
        this.mode = mode;
        this.msaaSamples = msaaSamples;
    }

    public ModeInfo getMode() {
        return mode;
    }

    public int getMsaaSamples() {
        return msaaSamples;
    }

    @Override
    public String toString() {
        return "DisplaySettings[" + mode + ", msaaSamples=" + msaaSamples + "]";
    }
}
