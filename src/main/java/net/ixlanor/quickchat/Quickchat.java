/*
 * Plug-in entry point. onEnable builds each manager in a fixed order and sets the executors for
 * say, clearchat and menucolors; onDisable shuts down bubbles, Redis and storage; onCommand serves
 * qcview and quickchat reload. Managers fetch each other through the getters here when they need
 * them, so anything a later manager uses must be built before it, and ChatManager and
 * ColorMenuManager register their listeners as they are built. The static instance gives access to
 * the plug-in without passing a reference.
 */
package net.ixlanor.quickchat;

import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.storage.YamlStorageProvider;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Quickchat extends JavaPlugin {

    /**
     * Set at the start of onEnable and null before that.
     */
    private static Quickchat instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private StorageProvider storageProvider;
    private WorldIsolation worldIsolation;
    private ChatItemPlaceholders chatItemPlaceholders;
    private ChatBubbleManager chatBubbleManager;
    private RedisManager redisManager;
    private ChatManager chatManager;
    private ColorMenuManager colorMenuManager;
    /**
     * Checked once at enable, so PlaceholderAPI being added or removed later goes unnoticed.
     */
    private boolean placeholderApiEnabled;

    public static Quickchat getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Copies the default config.yml only when none exists, and runs before any manager reads
        // the config.
        saveDefaultConfig();
        placeholderApiEnabled = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;

        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        storageProvider = new YamlStorageProvider(this);
        // init runs before the later managers are built and before any listener is registered.
        storageProvider.init();
        worldIsolation = new WorldIsolation(this);
        chatItemPlaceholders = new ChatItemPlaceholders(this);
        chatBubbleManager = new ChatBubbleManager(this);
        redisManager = new RedisManager(this);
        // ChatManager is built after everything onChat calls, so those are all set once chat
        // events arrive.
        chatManager = new ChatManager(this);
        colorMenuManager = new ColorMenuManager(this);

        // Each command must be declared in plugin.yml, because getCommand gives null otherwise.
        getCommand("say").setExecutor(new BroadcastCommand(this));
        getCommand("clearchat").setExecutor(new ClearChatCommand(this));
        getCommand("menucolors").setExecutor(new MenuColorsCommand(this));
        // qcview and quickchat are handled by onCommand below.
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed partway, where later fields stay unset.
        if (chatBubbleManager != null) chatBubbleManager.clearAll();
        if (redisManager != null) redisManager.close();
        if (storageProvider != null) storageProvider.close();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // qcview needs a player sender and an id argument, and further arguments are ignored. A
        // false result from openSnapshot, as for an unknown id, sends the expired message.
        if (command.getName().equals("qcview")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(messageManager.getMessage("commands.errors.player-only"));
            } else if (args.length == 0) {
                sender.sendMessage(messageManager.getMessage("commands.usage.qcview"));
            } else if (!chatItemPlaceholders.openSnapshot((Player) sender, args[0])) {
                sender.sendMessage(chatItemPlaceholders.getExpiredMessage());
            }
            // Returning true stops Bukkit from printing the command's usage text.
            return true;
        }
        // Any other command that reaches here needs the reload permission before its arguments are
        // even checked.
        if (!sender.hasPermission("quickchat.admin.reload")) {
            sender.sendMessage(messageManager.getMessage("commands.errors.no-permission"));
        } else if (args.length == 0 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(messageManager.getMessage("commands.usage.quickchat"));
        } else {
            // The config is reloaded first, so the managers reloaded next read the new values.
            // ColorMenuManager, storage and Redis are not reloaded, and RedisManager keeps the
            // settings it read at enable.
            reloadConfig();
            messageManager.reload();
            worldIsolation.reload();
            chatItemPlaceholders.reload();
            sender.sendMessage(messageManager.getMessage("commands.reloaded"));
        }
        return true;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public WorldIsolation getWorldIsolation() {
        return worldIsolation;
    }

    public ChatItemPlaceholders getChatItemPlaceholders() {
        return chatItemPlaceholders;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public ColorMenuManager getColorMenuManager() {
        return colorMenuManager;
    }

    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }
}
