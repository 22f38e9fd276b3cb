/*
 * Connects at construction when redis.enabled is set: it builds a Jedis pool, pings once, and then
 * starts a daemon thread that blocks in subscribe on the configured channel. Outgoing messages are
 * JSON objects tagged with a type and with this instance's random server id. Incoming ones are
 * parsed on the subscriber thread: broadcasts are passed to the server scheduler, and snapshots
 * from other servers are cached. close clears enabled first, so the subscriber thread's exit isn't
 * logged as a failure, and then unsubscribes and closes the pool.
 */
package net.ixlanor.quickchat.redis;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * Relays broadcasts and inventory snapshots between servers over one Redis channel. When Redis
 * is off or can't be reached, isEnabled is false and the server runs alone.
 */
public class RedisManager {

    private final Quickchat plugin;
    /**
     * A new random id on each start lets receive recognise snapshots that this server published
     * itself.
     */
    private final String serverId = UUID.randomUUID().toString();
    private JedisPool pool;
    private JedisPubSub subscriber;
    private String channel;
    /**
     * volatile because the subscriber thread reads it while close sets it from another thread.
     */
    private volatile boolean enabled;

    public RedisManager(Quickchat plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        // With Redis off, pool, subscriber and channel stay null and enabled stays false.
        if (!config.getBoolean("redis.enabled", false)) return;

        channel = config.getString("redis.channel", "quickchat");
        String password = config.getString("redis.password", "");
        try {
            pool = new JedisPool(new JedisPoolConfig(), config.getString("redis.host", "localhost"),
                config.getInt("redis.port", 6379), 2000, password.isEmpty() ? null : password);
            try (Jedis jedis = pool.getResource()) {
                // The ping shows the server answers before the subscriber thread starts, and any
                // failure lands in the catch below.
                jedis.ping();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not connect to Redis, running without it: " + e.getMessage());
            // close also frees a pool that was built but could not reach the server.
            close();
            return;
        }
        subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String messageChannel, String message) {
                // This runs on the subscriber thread, not on the server thread.
                receive(new JSONObject(message));
            }
        };
        Thread thread = new Thread(() -> {
            try (Jedis jedis = pool.getResource()) {
                // subscribe blocks this thread until unsubscribe or a connection error.
                jedis.subscribe(subscriber, channel);
            } catch (Exception e) {
                if (enabled) plugin.getLogger().warning("Redis subscription ended: " + e.getMessage());
            }
        }, "Quickchat-Redis");
        // As a daemon, the thread won't keep the JVM running at shutdown.
        thread.setDaemon(true);
        thread.start();
        // Set only after the thread has started, so isEnabled is true only once the ping worked
        // and subscribing has begun.
        enabled = true;
        plugin.getLogger().info("Connected to Redis on channel " + channel);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void publishBroadcast(String message) {
        publish(new JSONObject().put("type", "broadcast").put("message", message));
    }

    public void publishSnapshot(String id, String playerName, boolean enderChest, String data) {
        publish(new JSONObject().put("type", "snapshot").put("id", id).put("player", playerName)
            .put("enderChest", enderChest).put("data", data));
    }

    private void publish(JSONObject message) {
        message.put("server", serverId);
        // Failures are logged and the message is dropped; nothing is retried.
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(channel, message.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not publish to Redis: " + e.getMessage());
        }
    }

    private void receive(JSONObject message) {
        // Broadcasts are shown without checking the server id, so they also appear on the sending
        // server; snapshots are cached only when another server published them.
        if (message.getString("type").equals("broadcast")) {
            String text = ColorUtils.colorize(message.getString("message"));
            // broadcastMessage is handed to the server scheduler because this code runs on the
            // subscriber thread.
            FoliaUtils.runTask(plugin, () -> Bukkit.broadcastMessage(text));
        } else if (!serverId.equals(message.optString("server"))) {
            plugin.getChatItemPlaceholders().cacheSnapshot(message.getString("id"), message.getString("player"),
                message.getBoolean("enderChest"), message.getString("data"));
        }
    }

    public void close() {
        enabled = false;
        // unsubscribe ends the blocking subscribe so the thread can exit; enabled is already
        // false, so that exit isn't logged.
        if (subscriber != null && subscriber.isSubscribed()) {
            subscriber.unsubscribe();
        }
        if (pool != null) {
            pool.close();
        }
    }
}
