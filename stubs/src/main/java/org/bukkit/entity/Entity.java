// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID uniqueId;
    protected Location location;
    private boolean valid = true;
    private boolean persistent = true;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isValid() {
        return valid;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Always returns true and fires no teleport event, whereas the server can refuse a teleport
     * and return false.
     */
    public boolean teleport(Location target) {
        location.getWorld().getEntities().remove(this);
        // Only the path of the key is compared, so any namespace matches, and just two
        // enchantments exist here; Bukkit compares the whole key.
        location = target.clone();
        target.getWorld().getEntities().add(this);
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    public void remove() {
        valid = false;
        location.getWorld().getEntities().remove(this);
    }

    /** Folia's entity scheduler: this stand-in is not Folia, so it has none. */
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }
}
