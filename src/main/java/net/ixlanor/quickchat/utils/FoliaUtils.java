/*
 * Picks the scheduler family once, when the class loads, by looking for a class that exists only
 * on Folia, and every helper branches on that flag. Elsewhere, the entity-bound helpers use the
 * main Bukkit scheduler and ignore the entity. Delayed and repeating tasks come back as
 * WrappedTask, so callers can cancel them without knowing which scheduler made them.
 */
package net.ixlanor.quickchat.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules through Bukkit's scheduler on Spigot and Paper, and through the region, entity and
 * async schedulers on Folia.
 */
public final class FoliaUtils {

    /**
     * The Folia scheduler methods below are called only when this class was found.
     */
    private static final boolean FOLIA = isClassPresent("io.papermc.paper.threadedregions.RegionizedServer");

    private FoliaUtils() {
    }

    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static void runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (FOLIA) {
            // The returned ScheduledTask is discarded, so a task started this way can't be
            // cancelled.
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    public static void runTask(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static void runEntityTask(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            // The null retired callback means nothing runs if the entity is removed before the
            // task does.
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static WrappedTask runEntityTaskLater(Plugin plugin, Entity entity, Runnable task, long delay) {
        if (FOLIA) {
            // runDelayed gives null for an entity that is already retired, and wrap turns that
            // into a task whose cancel does nothing.
            return wrap(entity.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, delay));
        }
        // The delay is in ticks for both schedulers.
        return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    public static WrappedTask runEntityTaskTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
        if (FOLIA) {
            return wrap(entity.getScheduler().runAtFixedRate(plugin, scheduled -> task.run(), null, delay, period));
        }
        return wrap(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    public static void teleport(Entity entity, Location location) {
        if (FOLIA) {
            // The future from teleportAsync is ignored, so the move may finish after this returns.
            entity.teleportAsync(location);
        } else {
            entity.teleport(location);
        }
    }

    private static WrappedTask wrap(ScheduledTask task) {
        // A null task gives a null canceller, which WrappedTask.cancel checks for.
        return new WrappedTask(task == null ? null : task::cancel);
    }

    private static WrappedTask wrap(BukkitTask task) {
        return new WrappedTask(task::cancel);
    }

    /**
     * A task from either scheduler; cancel stops it.
     */
    public static final class WrappedTask {
        /**
         * Null when the scheduler returned no task, in which case cancel does nothing.
         */
        private final Runnable canceller;

        private WrappedTask(Runnable canceller) {
            this.canceller = canceller;
        }

        public void cancel() {
            if (canceller != null) canceller.run();
        }
    }
}
