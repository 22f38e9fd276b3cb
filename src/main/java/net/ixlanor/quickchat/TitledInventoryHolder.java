package net.ixlanor.quickchat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class TitledInventoryHolder implements InventoryHolder {
    
    private final String title;
    
    public TitledInventoryHolder(String title) {
        this.title = title;
    }
    
    @Override
    public Inventory getInventory() {
        return null;
    }
}
