// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class Display extends Entity {
    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1;

    protected Display(Location location) {
        super(UUID.randomUUID(), location);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public float getViewRange() {
        return viewRange;
    }
}
