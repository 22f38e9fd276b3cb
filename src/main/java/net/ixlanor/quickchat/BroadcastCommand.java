/*
 * Sends a server-wide announcement built from the command arguments. After the permission and
 * argument checks, the words are joined with single spaces and placed into the configured format.
 * PlaceholderAPI then expands placeholders when the sender is a player. Finally, broadcast either
 * hands the text to Redis or shows it on this server.
 */
package net.ixlanor.quickchat;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BroadcastCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public BroadcastCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quickchat.say")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // With no arguments there is nothing to announce, so the usage line is sent instead.
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.usage.say"));
            return true;
        }
        
        if (!plugin.getConfig().getBoolean("server-broadcast.enabled", true)) {
            String message = String.join(" ", args);
            String format = plugin.getConfig().getString("server-broadcast.format", "&c&l[SERVER] &e{message}");
            String broadcastMessage = format
                .replace("{sender}", "SERVER")
                .replace("{message}", message);
            broadcast(broadcastMessage);
            return true;
        }
        
        // For example, args ["hello", "world"] with the default format give "&c&l[SERVER] &ehello
        // world".
        String message = String.join(" ", args);
        String format = plugin.getConfig().getString("server-broadcast.format", "&c&l[SERVER] &e{message}");
        
        // The console reports its name as "CONSOLE", so {sender} shows "SERVER" for console
        // announcements.
        String senderName = sender.getName();
        if (senderName.equals("CONSOLE")) {
            senderName = "SERVER";
        }
        
        // {sender} is replaced before {message}, so a message that itself contains "{sender}"
        // keeps that text literally.
        String broadcastMessage = format
            .replace("{sender}", senderName)
            .replace("{message}", message);
        
        // setPlaceholders takes a Player, so console and other senders skip this step.
        if (plugin.isPlaceholderApiEnabled() && sender instanceof Player) {
            broadcastMessage = PlaceholderAPI.setPlaceholders((Player) sender, broadcastMessage);
        }
        
        broadcast(broadcastMessage);
        return true;
    }
    
    /**
     * When Redis is enabled, the uncolored text is published and nothing is broadcast locally
     * here. Otherwise color codes are translated and the message goes to everyone on this server.
     */
    private void broadcast(String message) {
        RedisManager redisManager = plugin.getRedisManager();
        if (redisManager != null && redisManager.isEnabled()) {
            redisManager.publishBroadcast(message);
        } else {
            Bukkit.broadcastMessage(ColorUtils.colorize(message));
        }
    }
}
