// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.inventory.meta;

/** A head's meta; the stand-in has no heads, so nothing makes one. */
public class SkullMeta extends ItemMeta {
    private String owner;

    public boolean hasOwner() {
        return owner != null;
    }

    public String getOwner() {
        return owner;
    }
}
