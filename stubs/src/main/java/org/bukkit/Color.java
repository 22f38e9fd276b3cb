// Stand-in for the Bukkit/Spigot API: only what the plug-in calls, doing the work of a server.
package org.bukkit;

public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return fromARGB(255, red, green, blue);
    }

    @Override
    public String toString() {
        return String.format("#%08X", argb);
    }
}
