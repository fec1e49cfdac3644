package zenratia.client.opengl;

import java.util.List;

/**
 *  Supplies the display modes that the graphics system can open.
 */
public interface DisplayModeProvider {

    /**
     *  Returns every mode that may be chosen, fullscreen and windowed.
     */
    public List<ModeInfo> getDisplayModes();

    /**
     *  Returns the desktop's mode as it is now.
     */
    public ModeInfo getCurrentDisplayMode();

    /**
     *  Returns the desktop's mode as it was when the application started.
     */
    public ModeInfo getScreenDisplayMode();
}
