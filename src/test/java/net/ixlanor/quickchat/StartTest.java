/*
 * Checks start-up on a fresh folder: the plug-in's data files are written, commands answer with
 * usage or permission messages, and reload reads messages.yml again. A second test writes its own
 * config.yml first and checks that start-up neither overwrites it nor adds keys to it.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path folder;

    @Test
    void enablesWithItsFilesAndCommandsAndReloads() throws Exception {
        Path data = folder.resolve("plugins/Quickchat");
        try (StandIn server = new StandIn(folder)) {
            assertTrue(server.output().contains("Enabling Quickchat"));
            for (String file : new String[] {"config.yml", "messages.yml", "chatitem.yml", "world-isolation.yml",
                "colormenu.yml", "colors/chatcolors_data.yml", "ignore_player/ignored_players.yml"}) {
                assertTrue(Files.exists(data.resolve(file)), file);
            }
            server.run("join Steve");
            assertTrue(server.run("chat Steve /quickchat reload").contains("[Steve] §cYou don't have permission to do that."));
            assertTrue(server.run("quickchat").contains("[console] §cUsage: /quickchat reload"));

            // Edits the copied messages file on disk, so the text of the reload's own reply proves
            // that the file was read again.
            Files.writeString(data.resolve("messages.yml"), Files.readString(data.resolve("messages.yml"))
                .replace("Quickchat reloaded.", "Files read again."));
            assertTrue(server.run("quickchat reload").contains("[console] §aFiles read again."));
        }
    }

    @Test
    void leavesEditedFilesAlone() throws Exception {
        StandIn.write(folder.resolve("plugins/Quickchat/config.yml"), "server-broadcast:\n  format: '{sender} says {message}'\n");
        try (StandIn server = new StandIn(folder)) {
            assertTrue(server.run("say hi").contains("[console] SERVER says hi"));
        }
        // After the server stops, the file still has no redis section, so keys that were missing
        // were not written back.
        assertFalse(Files.readString(folder.resolve("plugins/Quickchat/config.yml")).contains("redis"));
    }
}
