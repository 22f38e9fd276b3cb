// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The materials that the plug-in, its files and the stand-in's console lines name. */
public enum Material {
    AIR, STONE, DIAMOND, DIAMOND_SWORD, BARRIER, BOOK, FEATHER, STRING, SHEARS, ENDER_PEARL,
    LIGHT_BLUE_STAINED_GLASS_PANE, WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL,
    GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    BLUE_CONCRETE, RED_TERRACOTTA;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }

    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        return BY_NAME.get(key);
    }
}
