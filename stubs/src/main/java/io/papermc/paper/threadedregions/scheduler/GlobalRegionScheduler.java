// Stand-in for the Paper/Folia scheduler API: the types that a Folia branch calls; the stand-in is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
}
