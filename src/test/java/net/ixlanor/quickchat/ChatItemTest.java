/*
 * Checks the [item], <inv> and <ec> chat placeholders end to end on a StandIn server. It covers
 * the text and hover each player sees, the plain console copy, messages cancelled for an empty
 * hand or a missing permission, and /qcview opening a read-only copy of an inventory or ender
 * chest. snapshotId pulls the id out of the click action printed with a placeholder message, so
 * later steps can open that snapshot.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatItemTest {

    @TempDir
    Path folder;

    static String snapshotId(String out) {
        // \S+ takes the id up to the first whitespace; when no link is found, the full output is
        // the failure message.
        Matcher matcher = Pattern.compile("click: /qcview (\\S+)").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    @Test
    void itemShowsWithItsHoverToEveryone() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex", "give Steve DIAMOND_SWORD 1 unbreaking:3 sharpness:5");
            String out = server.run("chat Steve look [item]");
            // Hover lines are joined by " | ": the item name, then one line per enchantment.
            // Sharpness is expected before Unbreaking although the give command lists them the
            // other way round.
            String hover = "  hover: §f§bDiamond Sword§b | §7Sharpness V§7 | §7Unbreaking III\n";
            for (String receiver : new String[] {"Steve", "Alex"}) {
                // Both the sender and Alex get the component line, immediately followed by its
                // hover.
                assertTrue(out.contains("[" + receiver + "] §f<Steve> §f§flook §f§8[§31x §bDiamond Sword§8]\n["
                    + receiver + "] " + hover), out);
            }
            // The console line is plain text, with the colors and hover removed.
            assertTrue(out.contains("[console] <Steve> look [1x Diamond Sword]"), out);
        }
    }

    @Test
    void emptyHandOrNoPermissionCancelsTheMessage() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex");
            // Upper-case [ITEM] still matches; with nothing in hand, only the sender gets an error
            // and Alex gets nothing.
            assertEquals("[Steve] §cYou have nothing in your hand.\n", server.run("chat Steve look [ITEM]"));

            // Without quickchat.item the sender gets a permission error instead, even with an item
            // in hand.
            server.run("give Steve DIAMOND 2", "perm Steve -quickchat.item");
            assertEquals("[Steve] §cYou don't have permission to show items in chat.\n",
                server.run("chat Steve look [item]"));
        }
    }

    @Test
    void inventoryLinkOpensAReadOnlyView() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex", "give Steve DIAMOND_SWORD 1 sharpness:5");
            String id = snapshotId(server.run("chat Steve my <inv>"));
            // Emptying the hand after the link was sent shows that the view keeps the items as
            // they were when the snapshot was taken.
            server.run("give Steve AIR");

            String view = server.run("chat Alex /qcview " + id);
            // 54 slots in total: the held item shows at view slot 27, slot 36 holds a blank pane,
            // and slots 45 to 49 hold panes labelled for the armor and offhand.
            assertTrue(view.startsWith("[Alex] opened inventory '§8Steve's Inventory' (54 slots)\n"), view);
            assertTrue(view.contains("[Alex]   slot 27: DIAMOND_SWORD x1 sharpness:5\n"), view);
            assertTrue(view.contains("slot 36: LIGHT_BLUE_STAINED_GLASS_PANE x1 ' '"), view);
            String[] labels = {"Helmet", "Chestplate", "Leggings", "Boots", "Offhand"};
            for (int i = 0; i < labels.length; i++) {
                assertTrue(view.contains("slot " + (45 + i) + ": LIGHT_BLUE_STAINED_GLASS_PANE x1 '§7" + labels[i] + "'"), view);
            }
            // A click in the view is cancelled, as ChatManager does for snapshot holders.
            assertEquals("[Alex] click on slot 27 cancelled\n", server.run("click Alex 27"));
            // The drag event is built from Alex's open view and fired through Bukkit, so its
            // cancelled flag can be read afterwards.
            InventoryDragEvent drag = new InventoryDragEvent(Bukkit.getPlayerExact("Alex").getOpenInventory());
            Bukkit.getPluginManager().callEvent(drag);
            assertTrue(drag.isCancelled());
            // An unknown id gives the expired message and a missing id the usage message, both
            // from Quickchat.onCommand.
            assertEquals("[Alex] §cThis snapshot has expired or does not exist.\n", server.run("chat Alex /qcview nosuchid"));
            assertEquals("[Alex] §cUsage: /qcview <id>\n", server.run("chat Alex /qcview"));
        }
    }

    @Test
    void enderChestLinkOpensTheChest() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Alex", "ender Steve DIAMOND 5");
            String out = server.run("chat Steve my <ec>");
            assertTrue(out.contains("[Alex] §f<Steve> §f§fmy §f§8[§dSteve's Ender Chest§8]"), out);
            // An ender chest snapshot opens as 27 slots, with its contents at their own slots and
            // a purple title.
            assertEquals("[Alex] opened inventory '§5Steve's Ender Chest' (27 slots)\n[Alex]   slot 0: DIAMOND x5\n",
                server.run("chat Alex /qcview " + snapshotId(out)));
            assertEquals("[Alex] click on slot 0 cancelled\n", server.run("click Alex 0"));
        }
    }
}
