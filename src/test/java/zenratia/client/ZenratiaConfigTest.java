/*
 * Checks that the config loads a startup settings JSON file from the folder named by a system
 * property, and that it converts each value to the type of the default passed in. It also checks
 * that config files and the world library resolve inside that folder. load() writes the file and
 * sets the property before it constructs the config. The property is put back after every test.
 */
package zenratia.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class ZenratiaConfigTest {

    @TempDir
    File dir;

    /**
     * Read when the test instance is built, before any test changes the property, so
     * restoreProperty puts back the outside value or clears the property if there was none.
     */
    private String oldDir = System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY);

    @AfterEach
    public void restoreProperty() {
        if( oldDir == null ) {
            System.clearProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY);
        } else {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, oldDir);
        }
    }

    private ZenratiaConfig load( String json ) throws Exception {
        Files.write(new File(dir, ZenratiaConfig.STARTUP_SETTINGS).toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY, dir.getPath());
        return new ZenratiaConfig();
    }

    @Test
    public void settingsConvertToTheDefaultsType() throws Exception {
        // The values come as strings and one number. "false" read with the default true gives
        // false, and "0.5" read with a double default gives 0.5.
        ZenratiaConfig config = load("{ \"joysticks.enabled\": \"false\", \"DisableAudio\": \"true\","
                                     + " \"PoolSize.RegularScale\": \"0.5\", \"WorldViewState.viewRadius\": 4 }");

        boolean joysticks = config.getStartupSetting("joysticks.enabled", true);
        assertFalse(joysticks);
        Boolean disableAudio = config.getStartupSetting("DisableAudio", Boolean.FALSE);
        assertTrue(disableAudio);
        assertEquals(0.5, config.getStartupSettingDouble("PoolSize.RegularScale", 0.25));
        assertEquals(4, config.getStartupSettingInt("WorldViewState.viewRadius", 3));
        // A key absent from the file gives back the default, here 0.25.
        assertEquals(0.25, config.getStartupSettingDouble("missing", 0.25));
    }

    @Test
    public void configFilesLiveInTheSettingsFolder() throws Exception {
        ZenratiaConfig config = load("{}");
        assertEquals(dir, config.getConfigFile("x.json").getParentFile());
        assertEquals(dir, config.getWorldLibrary().getParentFile());
    }
}
