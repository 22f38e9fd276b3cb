/*
 * Drives a StandIn server with text commands and checks its output for chat bubbles and world
 * isolation. The bubble tests check that a display spawns above the player after a tick, follows a
 * move, goes after enough ticks, is replaced by the next message and is removed on quit. The wrap
 * test checks that wrapped lines carry the active codes over, and the isolation tests write
 * world-isolation.yml before the server starts to compare two-way with one-way mode.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BubbleAndIsolationTest {

    @TempDir
    Path folder;

    @Test
    void bubbleFollowsThePlayerAndGoes() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "chat Steve hello there everyone");
            String display = " (background #40000000, view range 1.0): §fhello there everyone\n";
            // 66.3 is the default height offset of 2.3 above y 64, and the background and view
            // range are the values the config gives the display.
            assertTrue(server.run("wait 1").startsWith("[display] spawned at world 0.0 66.3 0.0" + display));
            server.run("move Steve 10 64 10");
            assertEquals("[display] moved at world 10.0 66.3 10.0" + display, server.run("wait 2"));
            // wait 100 outlasts the default bubble duration, so the display is removed where it
            // last stood.
            assertEquals("[display] removed at world 10.0 66.3 10.0" + display, server.run("wait 100"));

            server.run("chat Steve first", "wait 1");
            // A second message from the same player first removes the bubble of the first.
            assertTrue(server.run("chat Steve second").startsWith("[display] removed at world 10.0 66.3 10.0"
                + " (background #40000000, view range 1.0): §ffirst\n"));
            server.run("wait 1");
            assertTrue(server.run("quit Steve").startsWith("[display] removed"));
        }
    }

    @Test
    void longColouredMessageWrapsAndKeepsItsCodes() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "chat Steve &cthe quick brown fox jumps &lover the lazy dog again and again");
            assertTrue(server.run("wait 1").endsWith(
                ": §f§cthe quick brown fox jumps §lover | §c§lthe lazy dog again and again\n"));
        }
    }

    private StandIn isolatedServer(String mode) throws Exception {
        StandIn.write(folder.resolve("plugins/Quickchat/world-isolation.yml"),
            "enabled: true\nisolated-worlds: [world_nether]\nisolation-mode: " + mode + "\n");
        StandIn server = new StandIn(folder);
        // Steve joins the default world and Alex joins world_nether, the isolated world.
        server.run("join Steve", "join Alex world_nether");
        return server;
    }

    @Test
    void twoWayIsolationKeepsChatInEachWorld() throws Exception {
        try (StandIn server = isolatedServer("two-way")) {
            // In two-way mode neither player's message reaches the other world.
            assertFalse(server.run("chat Steve hi").contains("[Alex]"));
            assertFalse(server.run("chat Alex hi").contains("[Steve]"));
        }
    }

    @Test
    void oneWayIsolationLetsTheIsolatedWorldHearOthers() throws Exception {
        try (StandIn server = isolatedServer("one-way")) {
            // In one-way mode Steve's message reaches the isolated world, but Alex's stays inside
            // it.
            assertTrue(server.run("chat Steve hi").contains("[Alex] <Steve> hi"));
            assertFalse(server.run("chat Alex hi").contains("[Steve]"));
        }
    }
}
