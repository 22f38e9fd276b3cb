/*
 * Shows a floating text bubble above a player, keeping at most one bubble per player in a
 * concurrent map keyed by UUID. show builds wrapped, colored lines, then runs on the player's
 * entity scheduler. There it spawns a TextDisplayBubble, starts a two-tick timer that keeps the
 * bubble above the player, and schedules removal after the configured duration. removeBubble
 * cancels the timer and deletes the entity. It is called by show, by the expiry task, by the quit
 * listener, and by the timer once the player is offline.
 */
package net.ixlanor.quickchat;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatBubbleManager implements Listener {

    private final Quickchat plugin;
    private final ConfigManager config;
    /**
     * Each value owns both the spawned bubble and its follow timer, so dropping an entry must also
     * cancel and remove them.
     */
    private final Map<UUID, BubbleEntry> bubbles = new ConcurrentHashMap<>();
    private final boolean textDisplaySupported;

    public ChatBubbleManager(Quickchat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.textDisplaySupported = checkTextDisplaySupport();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Resolving the class by name tells whether this server API has text display entities; when it
     * does not, show returns without doing anything.
     */
    private boolean checkTextDisplaySupport() {
        try {
            Class.forName("org.bukkit.entity.TextDisplay");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void show(Player player, String message) {
        if (!config.isChatBubblesEnabled()) return;
        if (!textDisplaySupported) return;

        // An existing bubble is removed right away so a new message replaces the old one.
        removeBubble(player.getUniqueId());

        String bubbleText = ColorUtils.colorize(
            config.getChatBubbleFormat().replace("{message}", message)
        );
        List<String> lines = ColorUtils.wrapText(
            bubbleText,
            config.getChatBubbleLineWidth()
        );
        FoliaUtils.runEntityTask(plugin, player, () -> {
            if (!player.isOnline()) return;
            // Removed again inside the task because another show call may have stored a bubble
            // between scheduling and running.
            removeBubble(player.getUniqueId());
            double heightOffset = config.getChatBubbleHeightOffset();
            Location spawnLoc = player.getLocation().add(0, heightOffset, 0);

            ChatBubble bubble = new TextDisplayBubble(
                spawnLoc,
                lines,
                config.getChatBubbleBackgroundColor(),
                config.getChatBubbleViewDistance()
            );

            FoliaUtils.WrappedTask task = FoliaUtils.runEntityTaskTimer(plugin, player, new Runnable() {
                private Location lastLocation = null;

                @Override
                public void run() {
                    if (!player.isOnline()) {
                        removeBubble(player.getUniqueId());
                        return;
                    }
                    // A squared distance above 0.0001 means the player moved more than 0.01
                    // blocks; yaw or pitch must change by more than one degree.
                    Location loc = player.getLocation();
                    // only move the bubble when the player moved or turned noticeably
                    if (lastLocation == null || loc.getWorld() != lastLocation.getWorld()
                        || loc.distanceSquared(lastLocation) > 0.0001
                        || Math.abs(loc.getYaw() - lastLocation.getYaw()) > 1
                        || Math.abs(loc.getPitch() - lastLocation.getPitch()) > 1) {
                        // The clone is taken before add shifts loc upward, so lastLocation keeps
                        // the player's own position for the next comparison.
                        lastLocation = loc.clone();
                        bubble.teleport(loc.add(0, heightOffset, 0));
                    }
                }
            }, 2L, 2L);

            // A fresh id marks this bubble so the expiry task below can tell whether it is still
            // the current one.
            UUID bubbleId = UUID.randomUUID();
            bubbles.put(player.getUniqueId(), new BubbleEntry(bubble, task, bubbleId));

            // The configured duration is multiplied by 20 ticks per second, so 5 gives 100 ticks.
            long durationTicks = config.getChatBubbleDuration() * 20L;

            FoliaUtils.runEntityTaskLater(plugin, player, () -> {
                BubbleEntry current = bubbles.get(player.getUniqueId());
                // If a newer message replaced this bubble, its id differs and the newer bubble is
                // left alone.
                if (current != null && current.id.equals(bubbleId)) {
                    removeBubble(player.getUniqueId());
                }
            }, durationTicks);
        });
    }

    /**
     * Taking the entry out of the map first means a second call for the same player finds nothing
     * and does no further work.
     */
    public void removeBubble(UUID playerId) {
        BubbleEntry entry = bubbles.remove(playerId);
        if (entry != null) {
            if (entry.task != null) {
                entry.task.cancel();
            }
            entry.bubble.remove();
        }
    }

    public void clearAll() {
        // Removing while iterating is allowed on a ConcurrentHashMap key set. The null check
        // covers entries another thread already removed, and errors from one bubble are swallowed
        // so the rest are still cleared.
        for (UUID playerId : bubbles.keySet()) {
            BubbleEntry entry = bubbles.remove(playerId);
            if (entry != null) {
                if (entry.task != null) {
                    entry.task.cancel();
                }
                try {
                    entry.bubble.remove();
                } catch (Exception ignored) {}
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removeBubble(event.getPlayer().getUniqueId());
    }

    /**
     * Bundles one player's bubble, its follow timer and the id used to match the expiry task.
     */
    private static class BubbleEntry {
        final ChatBubble bubble;
        final FoliaUtils.WrappedTask task;
        final UUID id;

        BubbleEntry(ChatBubble bubble, FoliaUtils.WrappedTask task, UUID id) {
            this.bubble = bubble;
            this.task = task;
            this.id = id;
        }
    }
}
