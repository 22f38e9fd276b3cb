/*
 * Opens the chat color menu for a player holding quickchat.menucolors, sending the menu's opened
 * notice first.
 */
package net.ixlanor.quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MenuColorsCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public MenuColorsCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The sender type is checked first because the menu only opens for a Player, so the
        // console gets the player-only error before any permission check.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // The notice comes from the color menu manager's own messages, not the general message
        // manager.
        player.sendMessage(plugin.getColorMenuManager().getMessage("menu-opened"));
        plugin.getColorMenuManager().openMenu(player);
        
        return true;
    }
}
