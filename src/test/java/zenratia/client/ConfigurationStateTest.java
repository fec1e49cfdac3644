/*
 * Checks that a GameInfo stored under a key by one ConfigurationState is read back by a separate,
 * fresh instance. Because of that, the value has to go through the config file rather than memory.
 * A temporary settings folder is set before any test runs, and the test skips itself unless the
 * config file really lands in that folder.
 */
package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.*;

public class ConfigurationStateTest {

    @BeforeAll
    static void useTempSettings() throws Exception {
        // An already-set property is kept, so a caller can choose the folder instead of a new
        // temporary one.
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY,
                               Files.createTempDirectory("zenratia-settings").toString());
        }
    }

    @Test
    public void lastGameIsKeptBetweenRuns() {
        File dir = new File(System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY));
        File file = ZenratiaConfig.getInstance().getConfigFile(ConfigurationState.CONFIG_FILE);
        // Never touch a real settings folder when the config was made before the property was set.
        assumeTrue(dir.getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile()));
        // Deleting the file first makes the null check below start from no stored game at all.
        file.delete();

        assertNull(new ConfigurationState().getGameInfo("lastGame"));

        new ConfigurationState().set("lastGame", new GameInfo("/worlds/Test World", "me@here", new EntityId(42), null));
        assertTrue(file.exists());

        GameInfo info = new ConfigurationState().getGameInfo("lastGame");
        assertEquals("/worlds/Test World", info.worldDir);
        assertEquals("me@here", info.userId);
        assertEquals(new EntityId(42), info.userEntity);
        assertNull(info.details);
        // A key that was never set reads back as null, not as the stored game.
        assertNull(new ConfigurationState().getGameInfo("otherGame"));
    }
}
