/*
 * Builds the chat color menu from colormenu.yml and turns clicks in it into changes to the
 * player's stored chat style. openMenu and onMenuClick walk the same list from itemPaths, so the
 * slot configured for an entry links the item shown to the action run. An EmptyMenuHolder marks
 * the inventory as this menu, so the click handler ignores every other inventory. The file is read
 * once in the constructor, which also registers the listener.
 */
package net.ixlanor.quickchat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The chat color menu of colormenu.yml: a color item stores that color, a style item toggles
 * that style, and the reset item clears both.
 */
public class ColorMenuManager implements Listener {

    private final Quickchat plugin;
    /**
     * Read only in the constructor; Quickchat's reload doesn't touch it, so edits need a new
     * instance.
     */
    private final FileConfiguration menu;

    public ColorMenuManager(Quickchat plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "colormenu.yml");
        // The bundled default is copied only when no file exists, so an edited file is kept.
        if (!file.exists()) {
            plugin.saveResource("colormenu.yml", false);
        }
        this.menu = YamlConfiguration.loadConfiguration(file);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public String getMessage(String key) {
        // A missing key gives the key itself, colorized.
        return ColorUtils.colorize(menu.getString("messages." + key, key));
    }

    public void openMenu(Player player) {
        // The size defaults to 27, and Bukkit rejects a chest size that isn't a multiple of 9; the
        // title defaults to empty.
        Inventory inventory = Bukkit.createInventory(new EmptyMenuHolder(), menu.getInt("size", 27),
            ColorUtils.colorize(menu.getString("title", "")));
        for (String path : itemPaths()) {
            // An unknown or missing material name falls back to STONE, so the entry still shows.
            Material material = Material.matchMaterial(menu.getString(path + ".material", "STONE"));
            ItemStack item = new ItemStack(material != null ? material : Material.STONE);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ColorUtils.colorize(menu.getString(path + ".name", "")));
            item.setItemMeta(meta);
            // An entry without a slot goes to slot 0. When two entries share a slot, the later one
            // is shown, while onMenuClick runs the earlier one's action because it stops at the
            // first match.
            inventory.setItem(menu.getInt(path + ".slot", 0), item);
        }
        player.openInventory(inventory);
    }

    // "colors.<key>" and "styles.<key>" for each item of those sections, then "reset"
    private List<String> itemPaths() {
        List<String> paths = new ArrayList<>();
        for (String section : new String[] {"colors", "styles"}) {
            ConfigurationSection items = menu.getConfigurationSection(section);
            // A missing section adds no paths.
            if (items == null) continue;
            for (String key : items.getKeys(false)) {
                paths.add(section + "." + key);
            }
        }
        // reset is always last, with its name and slot read from reset.name and reset.slot.
        paths.add("reset");
        return paths;
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // The holder type marks this menu, not the title.
        if (!(event.getInventory().getHolder() instanceof EmptyMenuHolder)) return;
        // Cancelling before the other checks stops every click in the menu from moving items,
        // including clicks on empty slots and clicks by non-players.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        UUID id = player.getUniqueId();
        StorageProvider storage = plugin.getStorageProvider();

        for (String path : itemPaths()) {
            // The raw slot numbers the menu's own slots from 0, so configured slots compare
            // directly; slots of the player's inventory below get higher raw numbers.
            if (menu.getInt(path + ".slot", -1) != event.getRawSlot()) continue;
            String name = ColorUtils.colorize(menu.getString(path + ".name", ""));
            String code = menu.getString(path + ".code");
            if (path.startsWith("colors.")) {
                storage.savePlayerColor(id, code);
                player.sendMessage(getMessage("color-selected").replace("{item}", name));
            } else if (path.startsWith("styles.")) {
                Set<String> styles = storage.loadPlayerStyles(id);
                // remove returns true when the style was on, which short-circuits to enabled
                // false; otherwise add puts it in and returns true. E.g. stored {&l} with code &l
                // leaves {} and reports disabled.
                boolean enabled = !styles.remove(code) && styles.add(code);
                storage.savePlayerStyles(id, styles);
                player.sendMessage(getMessage(enabled ? "style-enabled" : "style-disabled").replace("{item}", name));
            } else {
                storage.resetPlayerData(id);
                player.sendMessage(getMessage("reset"));
            }
            // Returning after the first match means one click runs at most one action.
            return;
        }
    }
}
