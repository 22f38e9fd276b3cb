/*
 * Typed getters for config.yml keys, each with a default used when the key is missing: debug, and
 * the chat bubble settings for enabling, format, line width, height offset, background color, view
 * distance and duration. Nothing is cached, so there is no state to reset on reload.
 */
package net.ixlanor.quickchat;

/**
 * Reads config.yml through the plug-in, so a reloaded config is seen at once.
 */
public class ConfigManager {

    private final Quickchat plugin;

    public ConfigManager(Quickchat plugin) {
        this.plugin = plugin;
    }

    public boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("debug", false);
    }

    public boolean isChatBubblesEnabled() {
        return plugin.getConfig().getBoolean("chat-bubbles.enabled", true);
    }

    public String getChatBubbleFormat() {
        return plugin.getConfig().getString("chat-bubbles.format", "&f{message}");
    }

    public int getChatBubbleLineWidth() {
        return plugin.getConfig().getInt("chat-bubbles.line-width", 30);
    }

    public double getChatBubbleHeightOffset() {
        return plugin.getConfig().getDouble("chat-bubbles.height-offset", 2.3);
    }

    public String getChatBubbleBackgroundColor() {
        return plugin.getConfig().getString("chat-bubbles.background-color", "none");
    }

    public float getChatBubbleViewDistance() {
        // The file holds a double, which is narrowed to float here for callers.
        return (float) plugin.getConfig().getDouble("chat-bubbles.view-distance", 1.0);
    }

    public int getChatBubbleDuration() {
        return plugin.getConfig().getInt("chat-bubbles.duration", 5);
    }
}
