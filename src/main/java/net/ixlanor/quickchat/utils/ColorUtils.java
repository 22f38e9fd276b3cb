package net.ixlanor.quickchat.utils;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Turns &amp; codes into section-sign codes.
     */
    public static String colorize(String text) {
        if (text == null) return null;
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Breaks colorized text at spaces into lines of at most width visible characters. Each line
     * starts with the color and format codes in force where the line before ended.
     */
    public static List<String> wrapText(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int visible = 0;
        for (String word : text.split(" ")) {
            int length = ChatColor.stripColor(word).length();
            if (visible > 0 && visible + 1 + length > width) {
                String done = line.toString();
                lines.add(done);
                line = new StringBuilder(activeCodes(done));
                visible = 0;
            } else if (visible > 0) {
                line.append(' ');
                visible++;
            }
            line.append(word);
            visible += length;
        }
        lines.add(line.toString());
        return lines;
    }

    // The last color code and the format codes after it; a reset clears them
    private static String activeCodes(String text) {
        String color = "";
        StringBuilder formats = new StringBuilder();
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) != ChatColor.COLOR_CHAR) continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if ("0123456789abcdef".indexOf(code) >= 0) {
                color = text.substring(i, i + 2);
                formats.setLength(0);
            } else if ("klmno".indexOf(code) >= 0) {
                formats.append(text, i, i + 2);
            } else if (code == 'r') {
                color = "";
                formats.setLength(0);
            }
        }
        return color + formats;
    }
}
