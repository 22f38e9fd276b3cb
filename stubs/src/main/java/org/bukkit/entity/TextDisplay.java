// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;

/** A floating text; the stand-in prints it when it is spawned, moved and removed. */
public class TextDisplay extends Display {
    public enum TextAlignment {
        CENTER, LEFT, RIGHT
    }

    private String text = "";
    private Color backgroundColor;
    private boolean shadowed;
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean announced;

    public TextDisplay(Location location) {
        super(location);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    /** Prints the spawn once, when the tick or console line that made it is over and its text is set. */
    public void announce() {
        if (announced || !isValid()) return;
        announced = true;
        print("spawned");
    }

    @Override
    public boolean teleport(Location target) {
        super.teleport(target);
        print("moved");
        return true;
    }

    @Override
    public void remove() {
        super.remove();
        print("removed");
    }

    private void print(String what) {
        Bukkit.getServer().print("display", what + " at " + location + " (background " + backgroundColor
            + ", view range " + getViewRange() + "): " + text.replace("\n", " | "));
    }
}
