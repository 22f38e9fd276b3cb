// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.block;

/** Named by XSkull.of; the stand-in has no blocks. */
public interface BlockState {
}
