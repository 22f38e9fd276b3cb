package net.ixlanor.quickchat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class LabeledInventoryHolder implements InventoryHolder {
    
    private final String label;
    
    public LabeledInventoryHolder(String label) {
        this.label = label;
    }
    
    @Override
    public Inventory getInventory() {
        return null;
    }
}
