/*
 * Loads messages.yml from the plug-in's data folder, copying the bundled default there first when
 * it is absent, and looks up colorized texts by key. reload swaps in a fresh copy, which is how
 * the quickchat reload command picks up edits.
 */
package net.ixlanor.quickchat;

import java.io.File;

import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {

    private final Quickchat plugin;
    /**
     * Not final because reload replaces it.
     */
    private FileConfiguration messages;

    public MessageManager(Quickchat plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The colorized message at key; a missing key gives the key itself.
     */
    public String getMessage(String key) {
        return ColorUtils.colorize(messages.getString(key, key));
    }
}
