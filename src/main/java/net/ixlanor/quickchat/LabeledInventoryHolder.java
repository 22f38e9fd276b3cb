/*
 * Inventory holder carrying a snapshot id string given at construction; getInventory returns null
 * rather than a backing inventory.
 */
package net.ixlanor.quickchat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class LabeledInventoryHolder implements InventoryHolder {
    
    private final String snapshotId;
    
    public LabeledInventoryHolder(String snapshotId) {
        this.snapshotId = snapshotId;
    }
    
    @Override
    public Inventory getInventory() {
        return null;
    }
}
