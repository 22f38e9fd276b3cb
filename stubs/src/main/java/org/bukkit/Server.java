// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server's state: players, worlds, plug-ins, scheduler and the console it prints to. */
public class Server {
    private final PrintStream out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(PrintStream out) {
        this.out = out;
    }

    public void print(String tag, String text) {
        out.println("[" + tag + "] " + text);
    }

    public String getVersion() {
        return "StandIn (MC: 1.21.4)";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Sends to every online player, unlike Bukkit, which delivers only to holders of the users'
     * broadcast permission.
     */
    public int broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return getOnlinePlayers().size();
    }

    /**
     * The lookup is case-sensitive here, unlike Bukkit's case-insensitive getPlayerExact.
     */
    public synchronized Player getPlayerExact(String name) {
        return players.get(name);
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    public synchronized void addPlayer(Player player) {
        players.put(player.getName(), player);
    }

    public synchronized void removePlayer(Player player) {
        players.remove(player.getName());
    }

    /**
     * Creates a missing world here, where Bukkit returns null.
     */
    public synchronized World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public synchronized Collection<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }
}
