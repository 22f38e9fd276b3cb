/*
 * Chat bubble backed by a TextDisplay entity spawned at construction. Its lines are joined with
 * newlines, and the text faces the viewer, centered and shadowed. On Folia, teleport and remove
 * run on the entity's own scheduler; elsewhere they run directly. remove clears the field, so
 * later calls do nothing.
 */
package net.ixlanor.quickchat;

import java.util.List;

import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class TextDisplayBubble implements ChatBubble {

    /**
     * Set to null by remove; teleport and remove return early once it is null.
     */
    private TextDisplay display;

    public TextDisplayBubble(Location location, List<String> lines, String bgColor, float viewDistance) {
        this.display = (TextDisplay) location.getWorld().spawnEntity(
            location,
            EntityType.TEXT_DISPLAY
        );

        display.setText(String.join("\n", lines));
        display.setBillboard(Display.Billboard.CENTER);
        display.setViewRange(viewDistance);
        // Not persistent, so a bubble still present when its chunk is saved is not kept in the
        // world.
        display.setPersistent(false);

        // Accepts hex with or without "#". "#80000000" has eight digits and gives alpha 128 with
        // black, while six digits such as "FF0000" give an RGB color. Other lengths or invalid
        // digits leave the entity's default background.
        if (bgColor != null && !bgColor.isEmpty() && !bgColor.equalsIgnoreCase("none")) {
            try {
                String hex = bgColor;
                if (hex.startsWith("#")) {
                    hex = hex.substring(1);
                }
                if (hex.length() == 8) {
                    int a = Integer.parseInt(hex.substring(0, 2), 16);
                    int r = Integer.parseInt(hex.substring(2, 4), 16);
                    int g = Integer.parseInt(hex.substring(4, 6), 16);
                    int b = Integer.parseInt(hex.substring(6, 8), 16);
                    display.setBackgroundColor(Color.fromARGB(a, r, g, b));
                } else if (hex.length() == 6) {
                    int r = Integer.parseInt(hex.substring(0, 2), 16);
                    int g = Integer.parseInt(hex.substring(2, 4), 16);
                    int b = Integer.parseInt(hex.substring(4, 6), 16);
                    display.setBackgroundColor(Color.fromRGB(r, g, b));
                }
            } catch (Exception ignored) {}
        } else {
            // A null, empty or "none" setting gives a fully transparent background.
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        }

        display.setShadowed(true);
        display.setAlignment(TextDisplay.TextAlignment.CENTER);
    }

    @Override
    public void teleport(Location location) {
        if (display == null) return;
        // The field is copied into a local so the scheduled task keeps the entity even if remove
        // nulls the field first.
        TextDisplay d = this.display;
        if (FoliaUtils.isFolia()) {
            FoliaUtils.runEntityTask(Quickchat.getInstance(), d, () -> {
                if (d.isValid()) {
                    FoliaUtils.teleport(d, location);
                }
            });
            return;
        }
        if (d.isValid()) {
            d.teleport(location);
        }
    }

    @Override
    public void remove() {
        if (display == null) return;
        TextDisplay d = this.display;
        // Cleared before the entity is removed so a repeated remove call returns at the check
        // above.
        this.display = null;
        if (FoliaUtils.isFolia()) {
            FoliaUtils.runEntityTask(Quickchat.getInstance(), d, () -> {
                if (d.isValid()) {
                    d.remove();
                }
            });
            return;
        }
        if (d.isValid()) {
            d.remove();
        }
    }
}
