/*
 * Storage contract for each player's chat settings, keyed by UUID: a color code, a set of style
 * names, a list of ignored players, and the chat and private-message disabled flags.
 * loadAllPlayerData returns all of them at once as a PlayerData value.
 */
package net.ixlanor.quickchat.storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface StorageProvider {

    void init();

    void close();

    PlayerData loadAllPlayerData(UUID playerUUID);

    String loadPlayerColor(UUID playerUUID);

    Set<String> loadPlayerStyles(UUID playerUUID);

    List<UUID> loadIgnoredPlayers(UUID playerUUID);

    void savePlayerColor(UUID playerUUID, String colorCode);

    void savePlayerStyles(UUID playerUUID, Set<String> styles);

    void saveChatDisabled(UUID playerUUID, boolean disabled);

    void savePmsDisabled(UUID playerUUID, boolean disabled);

    void addIgnoredPlayer(UUID playerUUID, UUID ignoredUUID);

    void removeIgnoredPlayer(UUID playerUUID, UUID ignoredUUID);

    void resetPlayerData(UUID playerUUID);

    /**
     * Fields are final, but the collections are kept as passed, so a caller changing the given set
     * or list changes this object too.
     */
    class PlayerData {
        private final String color;
        private final Set<String> styles;
        private final List<UUID> ignoredPlayers;
        private final boolean chatDisabled;
        private final boolean pmsDisabled;

        public PlayerData(String color, Set<String> styles, List<UUID> ignoredPlayers, 
                         boolean chatDisabled, boolean pmsDisabled) {
            this.color = color;
            // Null collections become empty ones, so these two getters never return null; the
            // color, however, may stay null.
            this.styles = styles != null ? styles : new HashSet<>();
            this.ignoredPlayers = ignoredPlayers != null ? ignoredPlayers : new ArrayList<>();
            this.chatDisabled = chatDisabled;
            this.pmsDisabled = pmsDisabled;
        }

        public String getColor() {
            return color;
        }

        public Set<String> getStyles() {
            return styles;
        }

        public List<UUID> getIgnoredPlayers() {
            return ignoredPlayers;
        }

        public boolean isChatDisabled() {
            return chatDisabled;
        }

        public boolean isPmsDisabled() {
            return pmsDisabled;
        }
    }
}
