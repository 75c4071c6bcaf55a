/*
 * Checks how the configuration and levels files are resolved. pathAfter optionally writes a local
 * configuration file, initializes the connector, runs the path call and returns the path Unity
 * received. ServerStandIn serves version "2", while running without the server leaves version "1".
 * The tests cover a fresh install, an up-to-date local copy, a broken local copy and a stopped
 * server.
 */
package com.torromex.sqba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torromex.TestHost;
import com.torromex.example.UnityHost;
import com.torromex.sqba.helpers.StringHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

import standin.ServerStandIn;

public class ConfigFilesTest extends TestHost {

    private String pathAfter(Runnable call, String method, String localContent) throws Exception {
        // null leaves the files directory as the launch left it; only the configuration file is
        // ever seeded.
        if (localContent != null) {
            try (FileWriter writer = new FileWriter(new File(game.getFilesDir(), "configuration"))) {
                writer.write(localContent);
            }
        }
        UnitySQBAConnector.Init();
        call.run();
        return UnityHost.lastMessage(method);
    }

    private static String version(String path) throws Exception {
        // Reads "version" from the file the returned path points to.
        return StringHelper.toJsonObject(new File(path)).getString("version");
    }

    @Test
    public void defaultPathIsTheLocalCopyUpdatedToTheServersVersion() throws Exception {
        String path = pathAfter(UnitySQBAConnector::GetDefaultPath, "OnDefaultPathComming", null);
        assertEquals(new File(game.getFilesDir(), "configuration").getAbsolutePath(), path);
        assertEquals("2", version(path));
    }

    @Test
    public void levelPathIsTheLocalCopyUpdatedToTheServersVersion() throws Exception {
        String path = pathAfter(UnitySQBAConnector::GetLevelPath, "OnLevelPathComming", null);
        assertEquals(new File(game.getFilesDir(), "levels").getAbsolutePath(), path);
        assertEquals("2", version(path));
    }

    @Test
    public void sameVersionIsKept() throws Exception {
        String path = pathAfter(UnitySQBAConnector::GetDefaultPath, "OnDefaultPathComming", "{\"version\":\"2\",\"local\":true}");
        // The "local" flag survives only if the file at version "2" was not overwritten.
        assertTrue(StringHelper.toJsonObject(new File(path)).getBoolean("local"));
    }

    @Test
    public void brokenLocalFileIsCopiedAgainAndUpdated() throws Exception {
        assertEquals("2", version(pathAfter(UnitySQBAConnector::GetDefaultPath, "OnDefaultPathComming", "broken")));
    }

    @Test
    public void withoutTheServerTheBundledFileComes() throws Exception {
        // With the server stopped the update can't run, so the file stays at version "1".
        ServerStandIn.stop();
        assertEquals("1", version(pathAfter(UnitySQBAConnector::GetDefaultPath, "OnDefaultPathComming", null)));
    }
}
