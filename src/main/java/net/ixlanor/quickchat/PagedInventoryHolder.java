/*
 * Inventory holder that records a page number, readable through getPage; getInventory returns
 * null.
 */
package net.ixlanor.quickchat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class PagedInventoryHolder implements InventoryHolder {
    
    private final int page;
    
    public PagedInventoryHolder(int page) {
        this.page = page;
    }
    
    public int getPage() {
        return page;
    }
    
    @Override
    public Inventory getInventory() {
        return null;
    }
}
