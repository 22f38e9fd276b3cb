/*
 * Contract for a chat bubble that can be moved to a location or removed.
 */
package net.ixlanor.quickchat;

import org.bukkit.Location;

public interface ChatBubble {

    void teleport(Location location);

    void remove();
}
