/*
 * Checks /say and /clearchat through a StandIn server. For /say it covers the broadcast format
 * seen by players and by the console, the permission and usage messages, the filling of
 * %player_name%, and the output when server-broadcast.enabled is false. For /clearchat it checks
 * the 100 blank lines, the notice naming who cleared the chat, and the permission needed to run
 * it.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir
    Path folder;

    @Test
    void sayBroadcastsTheFormattedMessageToEveryone() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex");
            String out = server.run("say Hello &aworld");
            // The console is checked like a player, so the broadcast must reach it too.
            for (String receiver : new String[] {"Steve", "Alex", "console"}) {
                assertTrue(out.contains("[" + receiver + "] §c§l[SERVER] §7SERVER: §eHello §aworld"), out);
            }
        }
    }

    @Test
    void sayChecksPermissionUsageAndFillsPlaceholders() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex");
            // Without quickchat.say, the only output is the sender's permission error, and nothing
            // is broadcast.
            String out = server.run("chat Steve /say hi %player_name%");
            assertEquals("[Steve] §cYou don't have permission to do that.\n", out);

            server.run("perm Steve quickchat.say");
            // %player_name% becomes the sender's name, and the sender's name takes the place of
            // SERVER in the prefix.
            assertTrue(server.run("chat Steve /say hi %player_name%").contains("[Alex] §c§l[SERVER] §7Steve: §ehi Steve"));
            assertEquals("[Steve] §cUsage: /say <message>\n", server.run("chat Steve /say"));
        }
    }

    @Test
    void sayWithBroadcastDisabledStillChecksPermissionAndUsage() throws Exception {
        // Written before the server starts, so saveDefaultConfig keeps this file instead of
        // copying the default.
        StandIn.write(folder.resolve("plugins/Quickchat/config.yml"), "server-broadcast:\n  enabled: false\n");
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex");
            assertEquals("[Steve] §cYou don't have permission to do that.\n", server.run("chat Steve /say hi"));

            server.run("perm Steve quickchat.say");
            assertEquals("[Steve] §cUsage: /say <message>\n", server.run("chat Steve /say"));
            // With the broadcast disabled, the message still goes out, but only after the [SERVER]
            // tag, with no sender name.
            assertTrue(server.run("chat Steve /say hi").contains("[Alex] §c§l[SERVER] §ehi"));
        }
    }

    @Test
    void clearChatPushesChatAwayAndNamesWhoClearedIt() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex");
            // Run without a player, the notice names CONSOLE.
            String out = server.run("clearchat");
            // Each player gets all 100 blank lines before the notice, and Steve's block comes
            // first in the output.
            assertTrue(out.startsWith("[Steve] \n".repeat(100) + "[Steve] §7The chat was cleared by §eCONSOLE§7.\n"), out);
            assertTrue(out.contains("[Alex] \n".repeat(100) + "[Alex] §7The chat was cleared by §eCONSOLE§7.\n"), out);

            out = server.run("chat Alex /clearchat");
            assertEquals("[Alex] §cYou don't have permission to do that.\n", out);

            // Making Alex an operator grants the permission Alex lacked a moment ago.
            server.run("op Alex");
            assertTrue(server.run("chat Alex /clearchat").contains("[Steve] §7The chat was cleared by §eAlex§7."));
        }
    }
}
