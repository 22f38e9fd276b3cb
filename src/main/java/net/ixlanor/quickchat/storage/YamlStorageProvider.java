/*
 * Keeps player settings in two YAML files in the plugin folder, each keyed by player UUID.
 * colors/chatcolors_data.yml holds the players, styles, chat_disabled and pms_disabled sections;
 * ignore_player/ignored_players.yml holds the ignored section. init must run before any other
 * call, since it creates the files and loads them into memory. Reads use the in-memory
 * configurations. Each write changes memory under this object's lock, then schedules an
 * asynchronous save of the whole file that takes the same lock while writing.
 */
package net.ixlanor.quickchat.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlStorageProvider implements StorageProvider {

    private final Quickchat plugin;
    private File chatColorsFile;
    private FileConfiguration chatColorsConfig;
    private File ignoredFile;
    private FileConfiguration ignoredConfig;

    public YamlStorageProvider(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void init() {
        // Missing folders and files are created empty before loading; a failed file creation is
        // only logged, and loading still goes ahead.
        File colorsFolder = new File(plugin.getDataFolder(), "colors");
        if (!colorsFolder.exists()) {
            colorsFolder.mkdirs();
        }

        chatColorsFile = new File(colorsFolder, "chatcolors_data.yml");
        if (!chatColorsFile.exists()) {
            try {
                chatColorsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create chatcolors_data.yml", e);
            }
        }
        chatColorsConfig = YamlConfiguration.loadConfiguration(chatColorsFile);

        File ignoreFolder = new File(plugin.getDataFolder(), "ignore_player");
        if (!ignoreFolder.exists()) {
            ignoreFolder.mkdirs();
        }

        ignoredFile = new File(ignoreFolder, "ignored_players.yml");
        if (!ignoredFile.exists()) {
            try {
                ignoredFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create ignored_players.yml", e);
            }
        }
        ignoredConfig = YamlConfiguration.loadConfiguration(ignoredFile);
    }

    /**
     * Runs off the calling thread, and locking on the provider keeps a save from writing while a
     * synchronized setter changes the configuration. Each call schedules its own save of the full
     * file, so several quick changes produce several writes.
     */
    private void saveChatColors() {
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (YamlStorageProvider.this) {
                    chatColorsConfig.save(chatColorsFile);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save chatcolors_data.yml", e);
            }
        });
    }

    /**
     * Same pattern as saveChatColors, for the ignored-players file and its configuration.
     */
    private void saveIgnored() {
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (YamlStorageProvider.this) {
                    ignoredConfig.save(ignoredFile);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save ignored_players.yml", e);
            }
        });
    }

    /**
     * Holds no open resources; each change already scheduled its save when it was made.
     */
    @Override
    public void close() {
    }

    @Override
    public PlayerData loadAllPlayerData(UUID playerUUID) {
        String color = loadPlayerColor(playerUUID);
        Set<String> styles = loadPlayerStyles(playerUUID);
        List<UUID> ignoredPlayers = loadIgnoredPlayers(playerUUID);
        // Both flags default to false when the player has no entry.
        boolean chatDisabled = chatColorsConfig.getBoolean("chat_disabled." + playerUUID.toString(), false);
        boolean pmsDisabled = chatColorsConfig.getBoolean("pms_disabled." + playerUUID.toString(), false);
        return new PlayerData(color, styles, ignoredPlayers, chatDisabled, pmsDisabled);
    }

    @Override
    public String loadPlayerColor(UUID playerUUID) {
        // Returns null when the player has no stored color.
        return chatColorsConfig.getString("players." + playerUUID.toString());
    }

    @Override
    public Set<String> loadPlayerStyles(UUID playerUUID) {
        // Copied into a HashSet, so duplicate entries in the file collapse to one.
        return new HashSet<>(chatColorsConfig.getStringList("styles." + playerUUID.toString()));
    }

    @Override
    public List<UUID> loadIgnoredPlayers(UUID playerUUID) {
        List<UUID> ignoredPlayers = new ArrayList<>();
        List<String> ignoredStrings = ignoredConfig.getStringList("ignored." + playerUUID.toString());
        
        if (ignoredStrings != null) {
            // One bad string such as "abc" costs only that entry, so the rest of the list still
            // loads.
            for (String uuidStr : ignoredStrings) {
                try {
                    ignoredPlayers.add(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException e) {
                    // skip malformed entries
                }
            }
        }
        
        return ignoredPlayers;
    }

    @Override
    public synchronized void savePlayerColor(UUID playerUUID, String colorCode) {
        chatColorsConfig.set("players." + playerUUID.toString(), colorCode);
        saveChatColors();
    }

    @Override
    public synchronized void savePlayerStyles(UUID playerUUID, Set<String> styles) {
        // Stored as a list because YAML has no set type; order follows the set's iteration.
        chatColorsConfig.set("styles." + playerUUID.toString(), new ArrayList<>(styles));
        saveChatColors();
    }

    @Override
    public synchronized void addIgnoredPlayer(UUID playerUUID, UUID ignoredUUID) {
        List<String> ignoredStrings = ignoredConfig.getStringList("ignored." + playerUUID.toString());
        if (ignoredStrings == null) {
            ignoredStrings = new ArrayList<>();
        }
        
        // A UUID already in the list is neither added again nor saved, so repeated ignores leave
        // the file unchanged.
        if (!ignoredStrings.contains(ignoredUUID.toString())) {
            ignoredStrings.add(ignoredUUID.toString());
            ignoredConfig.set("ignored." + playerUUID.toString(), ignoredStrings);
            saveIgnored();
        }
    }

    @Override
    public synchronized void removeIgnoredPlayer(UUID playerUUID, UUID ignoredUUID) {
        List<String> ignoredStrings = ignoredConfig.getStringList("ignored." + playerUUID.toString());
        // Nothing is written when the UUID was not in the list.
        if (ignoredStrings != null && ignoredStrings.contains(ignoredUUID.toString())) {
            ignoredStrings.remove(ignoredUUID.toString());
            // An emptied list is removed by setting its key to null, so the file keeps no empty
            // entries.
            if (ignoredStrings.isEmpty()) {
                ignoredConfig.set("ignored." + playerUUID.toString(), null);
            } else {
                ignoredConfig.set("ignored." + playerUUID.toString(), ignoredStrings);
            }
            saveIgnored();
        }
    }

    /**
     * Clears the color, styles and both flags in the colors file; the ignored list in the other
     * file is kept.
     */
    @Override
    public synchronized void resetPlayerData(UUID playerUUID) {
        chatColorsConfig.set("players." + playerUUID.toString(), null);
        chatColorsConfig.set("styles." + playerUUID.toString(), null);
        chatColorsConfig.set("chat_disabled." + playerUUID.toString(), null);
        chatColorsConfig.set("pms_disabled." + playerUUID.toString(), null);
        saveChatColors();
    }

    @Override
    public synchronized void saveChatDisabled(UUID playerUUID, boolean disabled) {
        // Stored as an explicit boolean, so false stays in the file rather than removing the key.
        chatColorsConfig.set("chat_disabled." + playerUUID.toString(), disabled);
        saveChatColors();
    }

    @Override
    public synchronized void savePmsDisabled(UUID playerUUID, boolean disabled) {
        chatColorsConfig.set("pms_disabled." + playerUUID.toString(), disabled);
        saveChatColors();
    }
}
