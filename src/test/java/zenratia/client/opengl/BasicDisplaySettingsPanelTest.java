/*
 * Checks which display mode BasicDisplaySettingsPanel chooses from a fixed provider list of four
 * modes: two fullscreen 1920x1080 ones that differ only in refresh rate, and two 1280x720 ones at
 * 60 Hz that differ only in the fullscreen flag. createPanel selects fullscreen at the screen's
 * resolution before each check. The tests check that the 60 Hz screen mode beats the 75 Hz one
 * listed first, and that settings written to JSON and read back restore a windowed mode and the
 * MSAA sample count.
 */
package zenratia.client.opengl;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import zenratia.client.ZenratiaConfig;

import static org.junit.jupiter.api.Assertions.*;

public class BasicDisplaySettingsPanelTest {

    /**
     * Serves as both the current and the screen mode, so the panel's preferred refresh rate is 60
     * Hz.
     */
    private static final ModeInfo SCREEN = mode(1920, 1080, 60, true);

    private static ModeInfo mode( int w, int h, int freq, boolean fullscreen ) {
        return new ModeInfo(new Resolution(w, h), freq, 32, fullscreen);
    }

    private static BasicDisplaySettingsPanel createPanel() {
        // The 75 Hz mode is listed ahead of SCREEN, so taking the first matching mode would fail
        // the test.
        List<ModeInfo> modes = Arrays.asList(mode(1920, 1080, 75, true), SCREEN,
                                             mode(1280, 720, 60, true), mode(1280, 720, 60, false));
        DisplayModeProvider provider = new DisplayModeProvider() {
            public List<ModeInfo> getDisplayModes() { return modes; }
            public ModeInfo getCurrentDisplayMode() { return SCREEN; }
            public ModeInfo getScreenDisplayMode() { return SCREEN; }
        };
        BasicDisplaySettingsPanel panel = new BasicDisplaySettingsPanel(provider, new Font("Dialog", Font.PLAIN, 12));
        panel.setFullScreen(true);
        panel.setResolution(SCREEN.getResolution());
        return panel;
    }

    @Test
    public void fullscreenPrefersTheScreensRefreshRate() {
        assertEquals(SCREEN, createPanel().getDisplaySettings().getMode());
    }

    @Test
    public void savedJsonRestoresTheSelection() {
        String json = ZenratiaConfig.toJson(new DisplaySettings(mode(1280, 720, 60, false), 4));

        BasicDisplaySettingsPanel panel = createPanel();
        // Settings read back replace the fullscreen choice that createPanel made.
        panel.setDisplaySettings(ZenratiaConfig.fromJson(json, DisplaySettings.class));

        DisplaySettings restored = panel.getDisplaySettings();
        assertEquals(mode(1280, 720, 60, false), restored.getMode());
        assertEquals(4, restored.getMsaaSamples());
    }
}
