/*
 * Handles player chat on the server and clears it on demand. onChat first drops recipients that
 * world isolation forbids, then prepends the sender's stored color and style codes to the text.
 * When the text names an item placeholder, it cancels the vanilla message and sends its own
 * component line to the remaining recipients and a plain copy to the console; otherwise the
 * vanilla message goes out. Either way, unless buildMessage returned null, the sender's chat
 * bubble is then shown. clearGlobalChat floods every online player with blank lines before a
 * notice, and clicks and drags are cancelled in inventories held by LabeledInventoryHolder or
 * TitledInventoryHolder.
 */
package net.ixlanor.quickchat;

import java.util.Set;

import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.InventoryHolder;

public class ChatManager implements Listener {

    /**
     * CommandsTest expects exactly this many blank lines for each player before the notice.
     */
    private static final int CLEAR_LINES = 100;

    private final Quickchat plugin;

    public ChatManager(Quickchat plugin) {
        this.plugin = plugin;
        // Registration happens here, so each ChatManager built adds a listener; Quickchat builds
        // one in onEnable.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void clearGlobalChat(Player invoker) {
        // A null invoker means no player ran the clear, so the console sender's name fills
        // {player}; CommandsTest sees CONSOLE here.
        String name = invoker != null ? invoker.getName() : Bukkit.getConsoleSender().getName();
        // The notice is the same for every player, so it is built once, outside the loop.
        String message = plugin.getMessageManager().getMessage("chat.cleared").replace("{player}", name);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The blank lines come before the notice, so the notice ends up at the bottom of the
            // cleared chat.
            for (int i = 0; i < CLEAR_LINES; i++) {
                player.sendMessage("");
            }
            player.sendMessage(message);
        }
    }

    /**
     * HIGH priority runs after lower-priority listeners have set recipients and format, and
     * ignoreCancelled skips messages they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Filtering comes first, so both the vanilla path and the component path below send only
        // to the filtered set.
        filterIsolatedWorlds(player, event.getRecipients());

        // The codes are prepended to the raw text, so the placeholder scan, the built component
        // and the bubble all see them; e.g. a stored color &c and style &l turn "hi" into
        // "§c§lhi".
        String message = chatStyle(player) + event.getMessage();
        event.setMessage(message);

        ChatItemPlaceholders placeholders = plugin.getChatItemPlaceholders();
        // Both sides are lower-cased, so the match ignores case and [ITEM] triggers just as [item]
        // does.
        String lower = message.toLowerCase();
        if (placeholders.getPlaceholders().stream().anyMatch(ph -> lower.contains(ph.toLowerCase()))) {
            TextComponent built = placeholders.buildMessage(player, message);
            // The vanilla message is cancelled whenever a placeholder matched, even when
            // buildMessage returns null; then nothing is sent here at all, and ChatItemTest shows
            // only the sender's error for an empty hand.
            event.setCancelled(true);
            if (built == null) return;
            // Passing an empty message keeps only the name part of the format, e.g. "<%1$s> %2$s"
            // gives "<Steve> ", and the built component is appended after it.
            String prefix = String.format(event.getFormat(), player.getDisplayName(), "");
            TextComponent line = new TextComponent(prefix);
            line.addExtra(built);
            for (Player recipient : event.getRecipients()) {
                recipient.spigot().sendMessage(line);
            }
            // The console gets the text of the component without its hover and click data.
            Bukkit.getConsoleSender().sendMessage(line.toPlainText());
        }
        // event.getMessage already carries the style codes, and this line runs for both the
        // vanilla and the component path.
        plugin.getChatBubbleManager().show(player, event.getMessage());
    }

    // The stored color, then the stored styles, as section-sign codes
    private String chatStyle(Player player) {
        StorageProvider storage = plugin.getStorageProvider();
        String color = storage.loadPlayerColor(player.getUniqueId());
        // A null stored color adds nothing; with no color and no styles the result is empty and
        // the message is unchanged.
        StringBuilder codes = new StringBuilder(color != null ? color : "");
        for (String style : storage.loadPlayerStyles(player.getUniqueId())) {
            codes.append(style);
        }
        return ColorUtils.colorize(codes.toString());
    }

    /**
     * A message sent in an isolated world reaches only that world. In two-way mode an isolated
     * world also hears nothing from other worlds; in one-way mode it still does.
     */
    private void filterIsolatedWorlds(Player sender, Set<Player> recipients) {
        WorldIsolation isolation = plugin.getWorldIsolation();
        // With isolation off, the recipient set is left as it is.
        if (!isolation.isEnabled()) return;
        String world = sender.getWorld().getName();
        boolean senderIsolated = isolation.isIsolated(world);
        // Recipients in the sender's world always stay, with world names compared ignoring case.
        // Anyone else is dropped when the sender's world is isolated or, in two-way mode, when the
        // recipient's world is isolated. E.g. with world_nether isolated one-way, Steve in world
        // reaches Alex in world_nether, but Alex's message doesn't reach Steve.
        recipients.removeIf(recipient -> {
            String recipientWorld = recipient.getWorld().getName();
            if (recipientWorld.equalsIgnoreCase(world)) return false;
            return senderIsolated || (!isolation.isOneWay() && isolation.isIsolated(recipientWorld));
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Cancelling both clicks and drags leaves no way to take or move items in a snapshot view.
        if (isSnapshotView(event.getInventory().getHolder())) event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (isSnapshotView(event.getInventory().getHolder())) event.setCancelled(true);
    }

    /**
     * Any other holder, including null, fails both instanceof checks.
     */
    private boolean isSnapshotView(InventoryHolder holder) {
        return holder instanceof LabeledInventoryHolder || holder instanceof TitledInventoryHolder;
    }
}
