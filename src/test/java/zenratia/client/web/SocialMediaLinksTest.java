package zenratia.client.web;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import zenratia.client.ZenratiaConfig;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The splash window's social media links, in a JVM of their own (surefire
 *  forks one per test class), so the first lookup is this test's.
 */
public class SocialMediaLinksTest {

    @Test
    void anEmptyLinksFileFallsBackToOtherLinks() throws Exception {
        if( System.getProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY) == null ) {
            System.setProperty(ZenratiaConfig.SETTINGS_DIR_PROPERTY,
                               Files.createTempDirectory("zenratia-settings").toString());
        }
        // Fresh, so it is read instead of asking the web
        File disk = ZenratiaConfig.getInstance().getConfigFile(SocialMediaLinks.MEDIA_FILE);
        disk.getParentFile().mkdirs();
        Files.write(disk.toPath(), new byte[0]);

        List<WebLink> links = SocialMediaLinks.getWebLinks();
        assertFalse(links.isEmpty());
    }
}
