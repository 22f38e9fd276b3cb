/*
 * Inventory holder with no data of its own; getInventory returns null.
 */
package net.ixlanor.quickchat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class EmptyMenuHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }
}
