/*
 * Loads world-isolation.yml from the plugin folder, copying the bundled default when the file is
 * missing. From it come the enabled flag, the private-message flag, the isolation mode and a set
 * of lower-cased world names. reload rereads the file and applies it again, and the getters only
 * read the fields set there.
 */
package net.ixlanor.quickchat;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WorldIsolation {

    public enum IsolationMode {
        TWO_WAY,
        ONE_WAY
    }

    private final Quickchat plugin;
    private boolean enabled;
    private final Set<String> isolatedWorlds;
    private boolean blockPrivateMessages;
    private IsolationMode mode;
    private File configFile;
    private FileConfiguration config;

    public WorldIsolation(Quickchat plugin) {
        this.plugin = plugin;
        this.isolatedWorlds = new HashSet<>();
        loadConfig();
    }

    private void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "world-isolation.yml");

        if (!configFile.exists()) {
            plugin.saveResource("world-isolation.yml", false);
        }

        config = YamlConfiguration.loadConfiguration(configFile);
        applySettings();
    }

    private void applySettings() {
        this.enabled = config.getBoolean("enabled", false);
        this.blockPrivateMessages = config.getBoolean("block-private-messages", true);

        // One-way is chosen only by the text "one-way" in any letter case; any other value,
        // including a misspelling, gives two-way.
        String modeStr = config.getString("isolation-mode", "two-way");
        if ("one-way".equalsIgnoreCase(modeStr)) {
            this.mode = IsolationMode.ONE_WAY;
        } else {
            this.mode = IsolationMode.TWO_WAY;
        }

        // The set is cleared on every load and filled only while enabled, so when disabled
        // isIsolated returns false for every world.
        isolatedWorlds.clear();
        if (enabled) {
            for (String worldName : config.getStringList("isolated-worlds")) {
                if (worldName != null && !worldName.isEmpty()) {
                    // Names are stored lower-cased with the root locale so lookups ignore case;
                    // null or empty entries are skipped.
                    isolatedWorlds.add(worldName.toLowerCase(Locale.ROOT));
                }
            }

            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[WorldIsolation] Habilitado con " + isolatedWorlds.size()
                    + " mundos aislados (modo: " + mode + "): " + isolatedWorlds);
            }
        }
    }

    public void reload() {
        loadConfig();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The name must not be null; "World_Nether" matches a listed "world_nether".
     */
    public boolean isIsolated(String worldName) {
        return isolatedWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    public boolean isBlockPrivateMessages() {
        return blockPrivateMessages;
    }

    public boolean isOneWay() {
        return mode == IsolationMode.ONE_WAY;
    }

    public int getIsolatedWorldCount() {
        return isolatedWorlds.size();
    }

    /**
     * Reads any other string from the same file, falling back to def when no configuration is
     * loaded or the key is absent.
     */
    public String getStringOrDefault(String path, String def) {
        if (config == null) return def;
        return config.getString(path, def);
    }
}
