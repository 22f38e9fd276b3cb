// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An online player; everything they receive is printed with their name. */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest");
    private final Spigot spigot = new Spigot();
    private Inventory openInventory;
    private boolean op;
    private boolean online = true;

    public Player(String name, Location location) {
        // This is the UUID an offline-mode server derives from the name; on an online-mode server
        // a player gets their account's UUID instead.
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(name, message);
    }

    /** A node set for this player first, then every node for an op, then the plugin.yml default. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        // An op gets every node here, even one whose plugin.yml default is false or not op, and a
        // non-op never gets a not-op node; Bukkit denies ops such nodes and grants not-op nodes to
        // non-ops.
        return op || Bukkit.getPluginManager().hasDefaultPermission(node);
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("opened inventory '" + inventory.getTitle() + "' (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) sendMessage("  slot " + slot + ": " + item);
        }
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        /** Prints the text, then the hover text and click command of each part that has one. */
        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(TextComponent.toLegacyText(components));
            for (BaseComponent component : components) describe(component);
        }

        private void describe(BaseComponent component) {
            if (component.getHoverEvent() != null) {
                Player.this.sendMessage("  hover: "
                    + TextComponent.toLegacyText(component.getHoverEvent().getValue()).replace("\n", " | "));
            }
            if (component.getClickEvent() != null) {
                Player.this.sendMessage("  click: " + component.getClickEvent().getValue());
            }
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) describe(extra);
            }
        }
    }
}
