package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixlanor.quickchat.storage.StorageProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuColorsTest {

    /**
     * JUnit gives each test method a new, empty folder, so state carries across the two servers
     * inside one test but not between tests.
     */
    @TempDir
    Path folder;

    @Test
    void chosenColourAndStyleColourChatAcrossARestart() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex");
            // The menu title and the item names are printed with their § colour codes; slot 12 is
            // the red wool item that the next click uses.
            String out = server.run("chat Steve /menucolors");
            assertTrue(out.startsWith("[Steve] §aOpening the chat color menu.\n[Steve] opened inventory '§8Chat color' (27 slots)\n"), out);
            assertTrue(out.contains("[Steve]   slot 12: RED_WOOL x1 '§cRed'"), out);
            // Choosing red reports the new colour, and then the click is printed as cancelled.
            assertEquals("[Steve] §aYour chat color is now §cRed§a.\n[Steve] click on slot 12 cancelled\n", server.run("click Steve 12"));
            // Slot 18 toggles bold, so Alex then sees red and then bold (§c§l) ahead of Steve's
            // text.
            assertTrue(server.run("click Steve 18").startsWith("[Steve] §a§f§lBold§r §ais now on.\n"));
            assertTrue(server.run("chat Steve hi").contains("[Alex] <Steve> §c§lhi\n"));
        }
        // On the second server Steve's red and bold come back from storage without the menu being
        // opened again.
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve");
            assertTrue(server.run("chat Steve hi").contains("[Steve] <Steve> §c§lhi\n"));
            server.run("chat Steve /menucolors");
            // Slot 26 clears both the colour and the styles, so the next chat line prints with no
            // codes.
            assertTrue(server.run("click Steve 26").startsWith("[Steve] §aYour chat color and styles were reset.\n"));
            assertTrue(server.run("chat Steve hi").contains("[Steve] <Steve> hi\n"));
        }
    }

    @Test
    void styleItemTogglesAndPermissionsHold() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Bold is turned on at slot 18 and slot 19 adds another style. The third click on slot
            // 18 turns bold off, which leaves only §o in chat.
            server.run("join Steve", "chat Steve /menucolors", "click Steve 18", "click Steve 19");
            assertTrue(server.run("click Steve 18").startsWith("[Steve] §a§f§lBold§r §ais now off.\n"));
            assertTrue(server.run("chat Steve hi").contains("[Steve] <Steve> §ohi\n"));

            // A bare console line runs the command as the console, and the command refuses it.
            assertEquals("[console] §cOnly players can use this command.\n", server.run("menucolors"));
            // The leading minus takes the permission away from Steve.
            server.run("perm Steve -quickchat.menucolors");
            assertEquals("[Steve] §cYou don't have permission to do that.\n", server.run("chat Steve /menucolors"));
        }
    }

    @Test
    void playerDataIsReadBackAfterARestart() throws Exception {
        // None of these players joins, so every storage call here runs with no player online.
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        UUID herobrine = UUID.randomUUID();
        try (StandIn server = new StandIn(folder)) {
            StorageProvider storage = Quickchat.getInstance().getStorageProvider();
            storage.savePlayerColor(steve, "&b");
            storage.savePlayerStyles(steve, Set.of("&n"));
            storage.addIgnoredPlayer(steve, alex);
            // Alex is added twice and must still be listed once. Herobrine is added and then
            // removed, so the list read back is exactly [alex].
            storage.addIgnoredPlayer(steve, alex);
            storage.addIgnoredPlayer(steve, herobrine);
            storage.removeIgnoredPlayer(steve, herobrine);
            storage.saveChatDisabled(steve, true);
            storage.savePmsDisabled(steve, true);
            // A second player's colour shows that resetting Steve leaves other players' data
            // alone.
            storage.savePlayerColor(alex, "&e");
        }
        try (StandIn server = new StandIn(folder)) {
            StorageProvider storage = Quickchat.getInstance().getStorageProvider();
            StorageProvider.PlayerData data = storage.loadAllPlayerData(steve);
            assertEquals("&b", data.getColor());
            assertEquals(Set.of("&n"), data.getStyles());
            assertEquals(List.of(alex), data.getIgnoredPlayers());
            assertTrue(data.isChatDisabled());
            assertTrue(data.isPmsDisabled());

            // As the asserts below show, the reset clears the colour, the styles and both toggles
            // but keeps the ignore list.
            storage.resetPlayerData(steve);
            data = storage.loadAllPlayerData(steve);
            assertEquals(null, data.getColor());
            assertTrue(data.getStyles().isEmpty());
            assertFalse(data.isChatDisabled() || data.isPmsDisabled());
            assertEquals(List.of(alex), data.getIgnoredPlayers());
            assertEquals("&e", storage.loadPlayerColor(alex));
        }
    }
}
