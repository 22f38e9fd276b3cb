/*
 * Clears the global chat for senders holding quickchat.admin.clearchat, handing the work to the
 * chat manager.
 */
package net.ixlanor.quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearChatCommand implements CommandExecutor {

    private final Quickchat plugin;

    public ClearChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Returning true tells Bukkit the command was handled, so its usage text is never printed.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quickchat.admin.clearchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // Console and other non-player senders are passed on as null.
        Player invoker = sender instanceof Player ? (Player) sender : null;
        plugin.getChatManager().clearGlobalChat(invoker);
        return true;
    }
}
