// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment DAMAGE_ALL = new Enchantment("sharpness", "DAMAGE_ALL", 5, false);
    public static final Enchantment DURABILITY = new Enchantment("unbreaking", "DURABILITY", 3, false);

    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;
    private final boolean cursed;

    private Enchantment(String key, String name, int maxLevel, boolean cursed) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
        this.maxLevel = maxLevel;
        this.cursed = cursed;
        BY_KEY.put(key, this);
        BY_NAME.put(name, this);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        // Looks up by the key part alone and ignores the namespace, unlike Bukkit, where a key in
        // another namespace finds nothing.
        return key == null ? null : BY_KEY.get(key.getKey());
    }

    public static Enchantment getByName(String name) {
        return BY_NAME.get(name);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isCursed() {
        return cursed;
    }
}
