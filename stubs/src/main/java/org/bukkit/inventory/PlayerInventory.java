// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.inventory;

import org.bukkit.Material;

/** Slots 0-8 hotbar (0 held), 9-35 main grid, 36-39 boots to helmet, 40 off hand. */
public class PlayerInventory extends Inventory {

    public PlayerInventory(Object holder) {
        super(holder, 41, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        return orAir(getItem(0));
    }

    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR);
    }
}
