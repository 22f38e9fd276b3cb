// Stand-in server: a console host that loads plug-in jars as a server does and plays the
// server's part for them. Not a Minecraft server; see the README for its console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Main {
    private final File folder;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public Main(File folder, PrintStream out) {
        this.folder = folder;
        this.server = new Server(out);
        Bukkit.setServer(server);
        JavaPlugin placeholderApi = new JavaPlugin() {
        };
        // An empty plug-in under the name PlaceholderAPI is registered, so plug-ins that look it
        // up find one, though it provides none of that plug-in's placeholders.
        placeholderApi.init("PlaceholderAPI", new HashMap<>(), new File(folder, "plugins/PlaceholderAPI"), null);
        server.getPluginManager().addPlugin(placeholderApi);
    }

    /** java -jar standin-server.jar PLUGIN.jar ...: runs in the working folder, reading console lines. */
    public static void main(String[] args) throws Exception {
        Main host = new Main(new File("."), System.out);
        for (String jar : args) host.load(new File(jar));
        host.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.handle(line)) {
            // each line is handled in turn
        }
        host.stop();
    }

    /** Loads a plug-in jar (or classes folder): its plugin.yml names the main class. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
            .getDeclaredConstructor().newInstance();
        plugin.init(name, description, new File(folder, "plugins/" + name), loader);
        if (description.get("permissions") instanceof Map) {
            for (Map.Entry<String, Map<String, Object>> entry
                    : ((Map<String, Map<String, Object>>) description.get("permissions")).entrySet()) {
                Object value = entry.getValue().get("default");
                server.getPluginManager().addPermissionDefault(entry.getKey(), String.valueOf(value));
            }
        }
        commands.putAll(plugin.getCommands());
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        return plugin;
    }

    public void enable() {
        // Plug-ins are enabled in the order their jars were given on the command line, and no
        // onLoad call comes first. Bukkit instead orders plug-ins by depend and softdepend in
        // plugin.yml and calls onLoad on each before enabling any.
        for (JavaPlugin plugin : plugins) {
            server.print("server", "Enabling " + plugin.getName());
            plugin.onEnable();
        }
        announce();
    }

    public void stop() throws InterruptedException {
        for (JavaPlugin plugin : plugins) {
            server.print("server", "Disabling " + plugin.getName());
            plugin.onDisable();
        }
        server.getScheduler().shutdown();
        server.print("server", "Stopped");
    }

    /** Handles one console line; false for stop. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return true;
        try {
            if (words[0].equals("stop")) return false;
            if (words[0].equals("join")) {
                join(words[1], words.length > 2 ? words[2] : "world");
            } else if (words[0].equals("wait")) {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    server.getScheduler().tick();
                    announce();
                    Thread.sleep(50);
                }
            } else if (Arrays.asList("quit", "op", "perm", "move", "give", "ender", "chat", "click").contains(words[0])) {
                Player player = server.getPlayerExact(words[1]);
                if (player == null) {
                    server.print("server", "No player " + words[1] + " is online");
                } else {
                    playerLine(player, words, line.trim().split("\\s+", 3));
                }
            } else {
                dispatch(server.getConsoleSender(), line.trim());
            }
        } catch (Exception e) {
            server.print("error", line + ": " + e);
            e.printStackTrace();
        }
        announce();
        return true;
    }

    private void join(String name, String worldName) {
        World world = server.getWorld(worldName);
        Player player = new Player(name, new Location(world, 0, 64, 0));
        world.getEntities().add(player);
        server.addPlayer(player);
        server.print("server", name + " joined " + worldName);
    }

    private void playerLine(Player player, String[] words, String[] rest) throws Exception {
        switch (words[0]) {
            case "quit":
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                player.remove();
                server.removePlayer(player);
                server.print("server", player.getName() + " left");
                break;
            case "op":
                player.setOp(true);
                break;
            case "perm":
                boolean value = !words[2].startsWith("-");
                player.setPermission(value ? words[2] : words[2].substring(1), value);
                break;
            case "move":
                World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
                player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4])));
                break;
            case "give":
                ItemStack item = stack(words);
                ItemMeta meta = item.getItemMeta();
                for (int i = 4; i < words.length; i++) {
                    String[] enchant = words[i].split(":");
                    meta.addEnchant(Enchantment.getByKey(NamespacedKey.minecraft(enchant[0])), Integer.parseInt(enchant[1]), true);
                }
                item.setItemMeta(meta);
                player.getInventory().setItemInMainHand(item);
                break;
            case "ender":
                player.getEnderChest().addItem(stack(words));
                break;
            case "chat":
                if (rest[2].startsWith("/")) {
                    dispatch(player, rest[2].substring(1));
                } else {
                    chat(player, rest[2]);
                }
                break;
            default:
                click(player, Integer.parseInt(words[2]));
                break;
        }
    }

    private static ItemStack stack(String[] words) {
        Material material = Material.matchMaterial(words[2]);
        if (material == null) throw new IllegalArgumentException("unknown material " + words[2]);
        return new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
    }

    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message,
            new HashSet<>(server.getOnlinePlayers()));
        // The event is flagged asynchronous but is fired here on the console thread, unlike a
        // server, which fires player chat off the main thread.
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        String text = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(text);
        }
        server.getConsoleSender().sendMessage(text);
    }

    /** A click picks the item up, unless a listener cancels it. */
    private void click(Player player, int slot) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) {
            player.sendMessage("has no inventory open");
            return;
        }
        // Any click that is not cancelled empties the slot, whatever kind of click it is, unlike a
        // server, where the result depends on how the player clicked.
        InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            player.sendMessage("click on slot " + slot + " cancelled");
        } else {
            player.sendMessage("click on slot " + slot + " took " + inventory.getItem(slot));
            inventory.setItem(slot, null);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Prints the text displays spawned since the last line or tick, once their text is set. */
    private void announce() {
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof TextDisplay) ((TextDisplay) entity).announce();
            }
        }
    }
}
