/*
 * Turns chat placeholders into interactive chat components: a held-item tag whose hover shows the
 * item, and clickable links that open copies of a player's inventory or ender chest. loadConfig
 * reads chatitem.yml into fields that buildMessage, the GUI builders and the item renderers read
 * later. buildMessage checks permissions, clones the needed contents into snapshots kept in a
 * shared concurrent map under short random ids, and builds links whose click runs /qcview with
 * that id; openSnapshot later looks the id up and opens a chest GUI. Snapshots are also serialized
 * to JSON for the plugin's Redis manager and rebuilt through cacheSnapshot. Reflection probes
 * resolved once at class load let the same code run across Bukkit and chat API versions.
 */
package net.ixlanor.quickchat;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import net.ixlanor.quickchat.utils.ColorUtils;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.profiles.builder.XSkull;
import com.cryptomorin.xseries.profiles.objects.Profileable;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds one set of config-derived fields, which loadConfig replaces as a whole, plus the snapshot
 * map, which loadConfig never touches, so snapshots outlive a reload.
 */
public class ChatItemPlaceholders {

    private final Quickchat plugin;
    /**
     * Kept as fields so loadFillerItem can read the gui.* keys after loadConfig has assigned the
     * configuration.
     */
    private FileConfiguration config;
    private File configFile;

    /**
     * Each enabled flag gates one placeholder kind in both getPlaceholders and buildMessage; the
     * text of a disabled kind stays ordinary chat text because it never enters the match pattern.
     */
    private boolean chatItemEnabled;
    /**
     * Placeholder texts are matched literally and case-insensitively, so characters such as
     * brackets need no escaping in the config.
     */
    private List<String> chatItemPlaceholders;
    private String chatItemFormat;
    /**
     * When this is empty, an empty hand keeps the item placeholder as literal text instead of
     * cancelling the message.
     */
    private String chatItemEmptyMessage;
    private String chatItemPermission;
    /**
     * Both fallback strings apply only to deserialized items whose material this server cannot
     * resolve; {material} is replaced with the stored material name.
     */
    private String fallbackDisplayName;
    private String fallbackLore;
    /**
     * Unlike the other messages, this one is colorized once at load time, so callers receive
     * display-ready text.
     */
    private String expiredMessage;

    private boolean inventoryEnabled;
    private List<String> inventoryPlaceholders;
    private String inventoryFormat;
    /**
     * One entry per hover line; %player_name% is replaced with the sender's name when the link is
     * built.
     */
    private List<String> inventoryHover;
    private String inventoryGuiTitle;
    private String inventoryPermission;

    private boolean enderChestEnabled;
    private List<String> enderChestPlaceholders;
    private String enderChestFormat;
    private List<String> enderChestHover;
    private String enderChestGuiTitle;
    private String enderChestPermission;

    private String chatItemNoPermissionMessage;
    private String inventoryNoPermissionMessage;
    private String enderChestNoPermissionMessage;

    /**
     * Template for empty GUI slots; every use clones it, so the shared instance itself is never
     * placed into an inventory.
     */
    private ItemStack fillerItem;
    /**
     * Keyed by the id embedded in the /qcview click command; holds local snapshots and those
     * received through cacheSnapshot, and pruneSnapshots trims it before each new local snapshot.
     */
    private final ConcurrentHashMap<String, Snapshot> snapshots = new ConcurrentHashMap<>();

    public ChatItemPlaceholders(Quickchat plugin) {
        this.plugin = plugin;
        // Loading in the constructor makes sure every field is set before the first buildMessage
        // call.
        loadConfig();
    }

    public void loadConfig() {
        // saveResource with false copies the bundled default only when the file is absent, so an
        // edited file is never overwritten.
        configFile = new File(plugin.getDataFolder(), "chatitem.yml");
        if (!configFile.exists()) {
            plugin.saveResource("chatitem.yml", false);
        }
        // Every getter below passes its own default, so a key missing from the file falls back to
        // the built-in value.
        config = YamlConfiguration.loadConfiguration(configFile);

        chatItemEnabled = config.getBoolean("chat-item.enabled", true);
        // getStringList yields an empty list for a missing key, which the isEmpty check then
        // replaces with the default placeholder list.
        chatItemPlaceholders = config.getStringList("chat-item.placeholders");
        if (chatItemPlaceholders.isEmpty()) {
            chatItemPlaceholders = Collections.singletonList("[item]");
        }
        chatItemFormat = config.getString("chat-item.format", "&8[&3{amount}x {name}&8]");
        chatItemEmptyMessage = config.getString("chat-item.empty-message", "&cYou have nothing in your hand.");
        chatItemPermission = config.getString("chat-item.permission", "quickchat.item");
        fallbackDisplayName = config.getString("fallback.display-name", "&c[?] &f{material}");
        fallbackLore = config.getString("fallback.lore", "&7(Higher version item: &e{material}&7)");
        expiredMessage = ColorUtils.colorize(config.getString("expired-message", "&cThis snapshot has expired or does not exist."));

        inventoryEnabled = config.getBoolean("inventory.enabled", true);
        inventoryPlaceholders = config.getStringList("inventory.placeholders");
        if (inventoryPlaceholders.isEmpty()) {
            inventoryPlaceholders = Arrays.asList("<inv>", "<inventory>");
        }
        inventoryFormat = config.getString("inventory.format", "&8[&b%player_name%'s Inventory&8]");
        inventoryHover = config.getStringList("inventory.hover");
        if (inventoryHover.isEmpty()) {
            inventoryHover = Collections.singletonList("&e» Click to view %player_name%'s inventory.");
        }
        inventoryGuiTitle = config.getString("inventory.gui-title", "&8%player_name%'s Inventory");
        inventoryPermission = config.getString("inventory.permission", "quickchat.inventory");

        enderChestEnabled = config.getBoolean("enderchest.enabled", true);
        enderChestPlaceholders = config.getStringList("enderchest.placeholders");
        if (enderChestPlaceholders.isEmpty()) {
            enderChestPlaceholders = Arrays.asList("<ec>", "<enderchest>");
        }
        enderChestFormat = config.getString("enderchest.format", "&8[&d%player_name%'s Ender Chest&8]");
        enderChestHover = config.getStringList("enderchest.hover");
        if (enderChestHover.isEmpty()) {
            enderChestHover = Collections.singletonList("&e» Click to view %player_name%'s Ender Chest.");
        }
        enderChestGuiTitle = config.getString("enderchest.gui-title", "&5%player_name%'s Ender Chest");
        enderChestPermission = config.getString("enderchest.permission", "quickchat.enderchest");

        chatItemNoPermissionMessage = config.getString("chat-item.no-permission-message", "&cYou don't have permission to show items in chat.");
        inventoryNoPermissionMessage = config.getString("inventory.no-permission-message", "&cYou don't have permission to show your inventory in chat.");
        enderChestNoPermissionMessage = config.getString("enderchest.no-permission-message", "&cYou don't have permission to show your ender chest in chat.");

        // Must run last because it reads the gui.* keys from the configuration assigned above.
        loadFillerItem();
    }

    private void loadFillerItem() {
        // The default names a modern material; XMaterial maps it to whatever this server version
        // calls that pane.
        String fillerMat = config.getString("gui.filler-material", "LIGHT_BLUE_STAINED_GLASS_PANE");
        ItemStack item = null;
        try {
            // An unknown name falls back to the light blue pane; the Throwable catch also covers
            // XSeries failing to initialise on this server.
            XMaterial xmat = XMaterial.matchXMaterial(fillerMat)
                    .orElse(XMaterial.LIGHT_BLUE_STAINED_GLASS_PANE);
            item = xmat.parseItem();
        } catch (Throwable ignored) {
        }
        // Reached only when XSeries yielded nothing; an unknown Bukkit name ends as AIR, which has
        // no item meta, so the name step below is skipped.
        if (item == null) {
            Material mat = Material.matchMaterial(fillerMat);
            if (mat != null) {
                item = new ItemStack(mat);
            } else {
                item = new ItemStack(Material.AIR);
            }
        }
        // The default single space gives the filler a blank tooltip name instead of its material
        // name.
        String name = config.getString("gui.filler-name", " ");
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(name));
            item.setItemMeta(meta);
        }
        this.fillerItem = item;
    }

    /**
     * Same as loadConfig; the snapshot map keeps its entries, so links sent before a reload still
     * open.
     */
    public void reload() {
        loadConfig();
    }

    public String getExpiredMessage() {
        return expiredMessage;
    }

    /**
     * Lists texts in item, inventory, ender chest order, and only for enabled kinds; the list is
     * rebuilt on every call.
     */
    public List<String> getPlaceholders() {
        List<String> all = new ArrayList<>();
        if (chatItemEnabled) all.addAll(chatItemPlaceholders);
        if (inventoryEnabled) all.addAll(inventoryPlaceholders);
        if (enderChestEnabled) all.addAll(enderChestPlaceholders);
        return all;
    }

    /**
     * Returns null when the message must be cancelled (missing permission or empty hand), a plain
     * legacy-parsed component when no placeholder applies, and otherwise a root component whose
     * extras are text segments, item tags and view links in message order.
     */
    public TextComponent buildMessage(Player player, String message) {
        // Permission is checked once per kind, so every alias of a kind shares the same permitted
        // flag.
        List<PlaceholderEntry> allPlaceholders = new ArrayList<>();
        if (chatItemEnabled) {
            boolean hasPerm = hasPermission(player, chatItemPermission);
            for (String ph : chatItemPlaceholders) {
                allPlaceholders.add(new PlaceholderEntry(ph, PlaceholderType.ITEM, hasPerm));
            }
        }
        if (inventoryEnabled) {
            boolean hasPerm = hasPermission(player, inventoryPermission);
            for (String ph : inventoryPlaceholders) {
                allPlaceholders.add(new PlaceholderEntry(ph, PlaceholderType.INVENTORY, hasPerm));
            }
        }
        if (enderChestEnabled) {
            boolean hasPerm = hasPermission(player, enderChestPermission);
            for (String ph : enderChestPlaceholders) {
                allPlaceholders.add(new PlaceholderEntry(ph, PlaceholderType.ENDERCHEST, hasPerm));
            }
        }

        // Happens only when all three kinds are disabled.
        if (allPlaceholders.isEmpty()) {
            return new TextComponent(TextComponent.fromLegacyText(message));
        }

        // The lowercase copy is used only for contains checks; the regex runs on the original
        // message so the surrounding text keeps its case.
        String msgLower = message.toLowerCase();

        boolean hasAnyPlaceholder = false;
        for (PlaceholderEntry entry : allPlaceholders) {
            if (msgLower.contains(entry.text.toLowerCase())) {
                hasAnyPlaceholder = true;
                break;
            }
        }

        // Cheap early exit: no regex is built and no snapshot is taken for ordinary chat.
        if (!hasAnyPlaceholder) {
            return new TextComponent(TextComponent.fromLegacyText(message));
        }

        // A placeholder used without permission cancels the whole message
        for (PlaceholderEntry entry : allPlaceholders) {
            // Any matching placeholder of a kind the player may not use returns null, and the
            // caller gets no message at all.
            if (!entry.permitted && msgLower.contains(entry.text.toLowerCase())) {
                // An empty or null message cancels the chat line silently, with nothing sent to
                // the player.
                String noPermMsg = getNoPermissionMessage(entry.type);
                if (noPermMsg != null && !noPermMsg.isEmpty()) {
                    player.sendMessage(ColorUtils.colorize(noPermMsg));
                }
                return null;
            }
        }

        // Only permitted entries go into the pattern; by this point no unpermitted placeholder
        // occurs in the message.
        List<PlaceholderEntry> validPlaceholders = new ArrayList<>();
        for (PlaceholderEntry entry : allPlaceholders) {
            if (entry.permitted) {
                validPlaceholders.add(entry);
            }
        }

        if (validPlaceholders.isEmpty()) {
            return new TextComponent(TextComponent.fromLegacyText(message));
        }

        // With texts [item] and <inv> this builds (?i)(\Q[item]\E|\Q<inv>\E); Pattern.quote makes
        // each text literal, and at a given position the earlier alternative in list order wins.
        StringBuilder regexBuilder = new StringBuilder("(?i)(");
        for (int i = 0; i < validPlaceholders.size(); i++) {
            if (i > 0) regexBuilder.append("|");
            regexBuilder.append(Pattern.quote(validPlaceholders.get(i).text));
        }
        regexBuilder.append(")");
        Pattern pattern = Pattern.compile(regexBuilder.toString());

        // Each kind is snapshotted at most once per message, so "<inv> and <inventory>" yields two
        // links that share one snapshot id.
        String savedInv = null;
        String savedEc = null;
        for (PlaceholderEntry entry : validPlaceholders) {
            if (entry.type == PlaceholderType.INVENTORY && savedInv == null) {
                if (msgLower.contains(entry.text.toLowerCase())) {
                    savedInv = snapshotInventory(player);
                }
            }
            if (entry.type == PlaceholderType.ENDERCHEST && savedEc == null) {
                if (msgLower.contains(entry.text.toLowerCase())) {
                    savedEc = snapshotEnderChest(player);
                }
            }
        }

        // The held item is read only when an item placeholder actually appears, so an empty hand
        // matters only then.
        boolean hasItemPlaceholder = false;
        for (PlaceholderEntry entry : validPlaceholders) {
            if (entry.type == PlaceholderType.ITEM && msgLower.contains(entry.text.toLowerCase())) {
                hasItemPlaceholder = true;
                break;
            }
        }

        ItemStack item = null;
        if (hasItemPlaceholder) {
            item = heldItem(player);
            if (item == null || item.getType() == Material.AIR) {
                // A non-empty empty-message aborts the whole chat message; an empty one leaves
                // item null, and the ITEM branch below then reinserts the matched text literally.
                if (chatItemEmptyMessage != null && !chatItemEmptyMessage.isEmpty()) {
                    player.sendMessage(ColorUtils.colorize(chatItemEmptyMessage));
                    return null;
                } else {
                    item = null;
                }
            }
        }

        // The empty root acts only as a container; every piece is added as an extra.
        TextComponent root = new TextComponent("");
        Matcher matcher = pattern.matcher(message);
        int lastEnd = 0;

        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                // Each segment is parsed on its own, so a color code typed before a placeholder
                // does not carry into the text after it.
                for (BaseComponent comp : TextComponent.fromLegacyText(message.substring(lastEnd, matcher.start()))) {
                    root.addExtra(comp);
                }
            }
            String matchedText = matcher.group();
            // The matched text keeps the sender's casing, so the type is found with a
            // case-insensitive comparison against the entries.
            PlaceholderType type = findPlaceholderType(validPlaceholders, matchedText);

            switch (type) {
                case ITEM:
                    if (item != null) {
                        TextComponent itemComp = itemComponent(player, item);
                        // itemComponent returns null only for a missing or air item, which the
                        // checks above already ruled out.
                        if (itemComp != null) root.addExtra(itemComp);
                    } else {
                        for (BaseComponent comp : TextComponent.fromLegacyText(matchedText)) {
                            root.addExtra(comp);
                        }
                    }
                    break;
                case INVENTORY:
                    if (savedInv != null) {
                        // The link is labelled with the live player name, while the GUI title
                        // later uses the name stored in the snapshot.
                        root.addExtra(buildViewLink(player.getName(), savedInv, false));
                    }
                    break;
                case ENDERCHEST:
                    if (savedEc != null) {
                        root.addExtra(buildViewLink(player.getName(), savedEc, true));
                    }
                    break;
            }
            // lastEnd marks where the next literal segment starts; for "hi [item]!" it goes 0,
            // then 9 after the match, leaving "!" for the tail step.
            lastEnd = matcher.end();
        }

        // Appends whatever follows the last match, or nothing when the message ends with a
        // placeholder.
        if (lastEnd < message.length()) {
            for (BaseComponent comp : TextComponent.fromLegacyText(message.substring(lastEnd))) {
                root.addExtra(comp);
            }
        }
        return root;
    }

    private boolean hasPermission(Player player, String permission) {
        // A null or empty permission node grants the kind to everyone, so setting permission to ''
        // in the config disables the check.
        if (permission == null || permission.isEmpty()) return true;
        return player.hasPermission(permission);
    }

    /**
     * Supplies the raw, uncolorized text; buildMessage colorizes it right before sending.
     */
    private String getNoPermissionMessage(PlaceholderType type) {
        switch (type) {
            case ITEM: return chatItemNoPermissionMessage;
            case INVENTORY: return inventoryNoPermissionMessage;
            case ENDERCHEST: return enderChestNoPermissionMessage;
            default: return "";
        }
    }

    /**
     * Every regex match comes from one of these entries, so the loop normally returns; ITEM is
     * only the fallback result.
     */
    private PlaceholderType findPlaceholderType(List<PlaceholderEntry> entries, String matchedText) {
        for (PlaceholderEntry entry : entries) {
            if (entry.text.equalsIgnoreCase(matchedText)) return entry.type;
        }
        return PlaceholderType.ITEM;
    }

    private String snapshotInventory(Player player) {
        pruneSnapshots();
        // The id is the first 8 hex characters of a random UUID, short enough to fit in the click
        // command.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // Copies slots 0-35, the hotbar (0-8) and the main storage (9-35) in Bukkit's player
        // inventory numbering; clones keep the snapshot unchanged if the player later moves items.
        ItemStack[] mainContents = new ItemStack[36];
        for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            mainContents[i] = (item != null) ? item.clone() : null;
        }
        // getArmorContents order (boots first) is kept as is; openInventoryView reverses it when
        // placing pieces.
        ItemStack[] armor = cloneItems(player.getInventory().getArmorContents());
        ItemStack offHand = null;
        // On servers without an offhand, or if the call fails, offHand stays null and the GUI
        // shows the labelled empty slot.
        if (offHandSupported) {
            try {
                ItemStack oh = player.getInventory().getItemInOffHand();
                offHand = (oh != null) ? oh.clone() : null;
            } catch (Exception ignored) {
            }
        }
        // The snapshot's timestamp is taken here, which starts its expiry window.
        Snapshot snapshot = new Snapshot(player.getName(), mainContents, armor, offHand, false);
        snapshots.put(id, snapshot);
        // The snapshot is also handed, serialized, to the plugin's Redis manager when that manager
        // exists and reports itself enabled.
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            plugin.getRedisManager().publishSnapshot(id, player.getName(), false, serializeSnapshot(snapshot));
        }
        return id;
    }

    private String snapshotEnderChest(Player player) {
        pruneSnapshots();
        String id = UUID.randomUUID().toString().substring(0, 8);
        Inventory enderInv = player.getEnderChest();
        // Sized from the live ender chest, so a chest of any size is copied slot for slot.
        ItemStack[] contents = new ItemStack[enderInv.getSize()];
        for (int i = 0; i < enderInv.getSize(); i++) {
            ItemStack item = enderInv.getItem(i);
            contents[i] = (item != null) ? item.clone() : null;
        }
        // Ender chest snapshots carry no armor or offhand, and the true flag sends openSnapshot to
        // the ender chest view.
        Snapshot snapshot = new Snapshot(player.getName(), contents, null, null, true);
        snapshots.put(id, snapshot);
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            plugin.getRedisManager().publishSnapshot(id, player.getName(), true, serializeSnapshot(snapshot));
        }
        return id;
    }

    // Drops expired snapshots, then the oldest ones until at most 200 remain
    private void pruneSnapshots() {
        // Removal through the entry-set iterator is supported by ConcurrentHashMap, so expired
        // entries go in one pass.
        Iterator<Map.Entry<String, Snapshot>> it = snapshots.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().isExpired()) it.remove();
        }
        // Each round scans the whole map for the smallest timestamp; with 203 entries three rounds
        // remove the three oldest. Pruning runs before the new entry is added, so the map can
        // briefly hold 201.
        while (snapshots.size() > 200) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, Snapshot> entry : snapshots.entrySet()) {
                if (entry.getValue().timestamp < oldestTime) {
                    oldestTime = entry.getValue().timestamp;
                    oldest = entry.getKey();
                }
            }
            if (oldest != null) snapshots.remove(oldest);
        }
    }

    private ItemStack[] cloneItems(ItemStack[] items) {
        // Null in gives null out; null slots stay null, and every other item is cloned.
        if (items == null) return null;
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = (items[i] != null) ? items[i].clone() : null;
        }
        return copy;
    }

    private TextComponent buildViewLink(String playerName, String snapshotId, boolean isEnderChest) {
        String format = isEnderChest ? enderChestFormat : inventoryFormat;
        List<String> hoverLines = isEnderChest ? enderChestHover : inventoryHover;

        // Only %player_name% is substituted; the format is colorized after the replacement, so a
        // name containing & codes is colorized too.
        String displayText = format.replace("%player_name%", playerName);
        TextComponent comp = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(displayText)));
        ComponentBuilder hover = new ComponentBuilder("");

        for (int i = 0; i < hoverLines.size(); i++) {
            String line = hoverLines.get(i).replace("%player_name%", playerName);
            if (i > 0) {
                hover.append("\n");
                hover.bold(false).italic(false).underlined(false).strikethrough(false).obfuscated(false);
            }
            appendComponents(hover, TextComponent.fromLegacyText(ColorUtils.colorize(line)));
        }

        comp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover.create()));
        // Clicking runs /qcview followed by the snapshot id, the same id openSnapshot looks up.
        comp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qcview " + snapshotId));
        return comp;
    }

    public boolean openSnapshot(Player player, String snapshotId) {
        // A missing or expired snapshot is removed and reported as false; getExpiredMessage
        // supplies text a caller can show in that case.
        Snapshot snapshot = snapshots.get(snapshotId);
        if (snapshot == null || snapshot.isExpired()) {
            snapshots.remove(snapshotId);
            return false;
        }
        if (snapshot.enderChest) {
            openEnderChestView(player, snapshot, snapshotId);
        } else {
            openInventoryView(player, snapshot, snapshotId);
        }
        return true;
    }

    // Layout: main inventory in rows 1-3, hotbar in row 4, armor and offhand in the bottom row
    private void openInventoryView(Player player, Snapshot snapshot, String snapshotId) {
        // Colorizing happens before the cut, so color codes count toward the 32-character limit.
        String title = ColorUtils.colorize(inventoryGuiTitle.replace("%player_name%", snapshot.playerName));
        if (title.length() > 32) title = title.substring(0, 32);

        // The GUI is created with a holder built from the snapshot id.
        Inventory inv = Bukkit.createInventory(new LabeledInventoryHolder(snapshotId), 54, title);

        // Filling all 54 slots first leaves filler wherever the steps below set nothing, such as
        // row 5 (slots 36-44) and slots 50-53.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, fillerItem.clone());
        }
        // Reads contents indexes 0-35, which snapshotInventory always records; player slot 9 lands
        // in GUI slot 0 and slot 35 in GUI slot 26, and empty slots become truly empty.
        for (int i = 9; i < 36; i++) {
            ItemStack item = snapshot.contents[i];
            if (item != null) inv.setItem(i - 9, item.clone());
            else inv.setItem(i - 9, null);
        }
        // Hotbar slots 0-8 go to GUI slots 27-35, below the main storage as in the vanilla
        // inventory screen.
        for (int i = 0; i < 9; i++) {
            ItemStack item = snapshot.contents[i];
            if (item != null) inv.setItem(i + 27, item.clone());
            else inv.setItem(i + 27, null);
        }

        // Bukkit armor arrays run boots, leggings, chestplate, helmet, so index 3 is the helmet;
        // the length checks tolerate shorter arrays from deserialized data.
        if (snapshot.armor != null) {
            ItemStack helmet = snapshot.armor.length > 3 ? snapshot.armor[3] : null;
            ItemStack chest = snapshot.armor.length > 2 ? snapshot.armor[2] : null;
            ItemStack legs = snapshot.armor.length > 1 ? snapshot.armor[1] : null;
            ItemStack boots = snapshot.armor.length > 0 ? snapshot.armor[0] : null;
            inv.setItem(45, helmet != null ? helmet.clone() : emptySlot("&7Helmet"));
            inv.setItem(46, chest != null ? chest.clone() : emptySlot("&7Chestplate"));
            inv.setItem(47, legs != null ? legs.clone() : emptySlot("&7Leggings"));
            inv.setItem(48, boots != null ? boots.clone() : emptySlot("&7Boots"));
        }

        // An air offhand counts as empty and gets the labelled filler.
        if (snapshot.offHand != null && snapshot.offHand.getType() != Material.AIR) {
            inv.setItem(49, snapshot.offHand.clone());
        } else {
            inv.setItem(49, emptySlot("&7Offhand"));
        }

        player.openInventory(inv);
    }

    private void openEnderChestView(Player player, Snapshot snapshot, String snapshotId) {
        String title = ColorUtils.colorize(enderChestGuiTitle.replace("%player_name%", snapshot.playerName));
        if (title.length() > 32) title = title.substring(0, 32);

        // Rounds up to whole rows: 27 items give (27+8)/9*9 = 27 slots, 10 give 18, and 0 gives 0,
        // which the next line raises to 9.
        int size = snapshot.contents.length;
        int guiSize = ((size + 8) / 9) * 9;
        if (guiSize < 9) guiSize = 9;
        // The cap at 54 matches the largest chest GUI; items past it are not shown.
        if (guiSize > 54) guiSize = 54;

        Inventory inv = Bukkit.createInventory(new TitledInventoryHolder(snapshotId), guiSize, title);
        // No filler is used here, so the empty slots of the chest stay empty.
        for (int i = 0; i < size && i < guiSize; i++) {
            ItemStack item = snapshot.contents[i];
            if (item != null) inv.setItem(i, item.clone());
        }
        player.openInventory(inv);
    }

    private ItemStack emptySlot(String label) {
        // Labels a cloned filler, so each empty armor or offhand slot names the piece that is
        // missing.
        ItemStack filler = fillerItem.clone();
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(label));
            filler.setItemMeta(meta);
        }
        return filler;
    }

    private TextComponent itemComponent(Player player, ItemStack item) {
        // Returns null for empty input; buildMessage already filters this, so the check only
        // guards other callers.
        if (item == null || item.getType() == Material.AIR) return null;

        ItemMeta meta = item.getItemMeta();
        String displayName = itemDisplayName(item, meta);

        int amount = item.getAmount();
        // Any amount of 1 or less prints as "1", so a stack of 0 still shows 1x.
        String amountStr = (amount > 1) ? String.valueOf(amount) : "1";

        // Strips only a code placed directly before {name}: "&b{name}" becomes "{name}", so the
        // name keeps its own color; the default format has a space there and is left unchanged.
        String cleanFormat = formatCodePattern.matcher(chatItemFormat).replaceAll("");
        String formattedText = cleanFormat
                .replace("{amount}", amountStr)
                .replace("{name}", displayName);

        TextComponent comp = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(formattedText)));

        ComponentBuilder hover = new ComponentBuilder("");
        // The hover starts with the same colored display name as the chat tag.
        appendComponents(hover, TextComponent.fromLegacyText(ColorUtils.colorize(displayName)));

        // Enchantments are listed only when present and not hidden with HIDE_ENCHANTS, mirroring
        // what the item tooltip would show.
        if (meta != null && meta.hasEnchants() && !meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS)) {
            for (Enchantment ench : sortedEnchants(meta.getEnchants().keySet())) {
                hover.append("\n");
                hover.bold(false).italic(false).underlined(false).strikethrough(false).obfuscated(false);

                String name = enchantDisplayName(ench);
                int level = meta.getEnchantLevel(ench);
                String color = isCursed(ench) ? "&c" : "&7";
                // The numeral is shown when the enchantment can exceed level 1 or this level does:
                // Sharpness 5 gives "Sharpness V", while Mending at its only level gives just
                // "Mending".
                String levelStr = (ench.getMaxLevel() > 1 || level > 1) ? " " + toRoman(level) : "";

                // The leading &r clears the name's styles, and curses are colored &c while other
                // enchantments use &7.
                appendComponents(hover, TextComponent.fromLegacyText(ColorUtils.colorize("&r" + color + name + levelStr)));
            }
        }

        if (meta != null && meta.hasLore()) {
            for (String line : meta.getLore()) {
                hover.append("\n");
                hover.bold(false).italic(false).underlined(false).strikethrough(false).obfuscated(false);
                // Each lore line is prefixed with &5&o, so lore without its own codes shows purple
                // italic.
                appendComponents(hover, TextComponent.fromLegacyText(ColorUtils.colorize("&5&o" + line)));
            }
        }

        comp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover.create()));
        return comp;
    }

    private String itemDisplayName(ItemStack item, ItemMeta meta) {
        // A custom name containing a color code is returned untouched, because its codes already
        // decide the color.
        boolean nameHasColors = false;
        String baseName;
        if (meta != null && meta.hasDisplayName()) {
            baseName = meta.getDisplayName();
            nameHasColors = colorCodePattern.matcher(baseName).find();
        } else {
            baseName = materialName(item.getType());
        }
        // Otherwise the rarity color is prefixed, plus &o for custom names: a renamed diamond
        // sword without codes becomes "&f&oName", an unnamed enchanted one "&bDiamond Sword".
        if (nameHasColors) return baseName;
        String color = itemColor(item);
        boolean italic = meta != null && meta.hasDisplayName();
        if (italic) color += "&o";
        return color + baseName;
    }

    // Rarity color as shown by the vanilla client
    private String itemColor(ItemStack item) {
        // Checks run top to bottom, so the first matching rule decides the color.
        Material type = item.getType();
        ItemMeta meta = item.getItemMeta();
        String name = type.name();

        // A golden apple with data value 1 is the legacy enchanted apple and is caught here before
        // the plain GOLDEN_APPLE rule below.
        if (name.equals("DRAGON_EGG") || name.equals("ENCHANTED_GOLDEN_APPLE")
                || (name.equals("GOLDEN_APPLE") && item.getDurability() == 1)
                || name.equals("NETHER_STAR") || name.equals("MACE")
                || name.equals("ELYTRA") || name.equals("TOTEM_OF_UNDYING")
                || name.equals("HEART_OF_THE_SEA")) return "&d";

        if (name.equals("BEACON") || name.equals("CONDUIT") || name.equals("END_CRYSTAL")
                || name.equals("GOLDEN_APPLE") || name.equals("TRIDENT")) return "&b";

        // Any enchanted item without a special rule turns &b, as do music discs under their legacy
        // RECORD_ and modern MUSIC_DISC_ names; everything else is &f.
        if (meta != null && meta.hasEnchants()) return "&b";
        if (name.startsWith("RECORD") || name.startsWith("MUSIC_DISC")) return "&b";
        return "&f";
    }

    /**
     * Matches color codes 0-9 and a-f only, so a name using just a format code such as &l still
     * receives the rarity color.
     */
    private static final Pattern colorCodePattern = Pattern.compile("(?i)[§&][0-9a-f]");

    // A color or format code placed right before {name}; it is removed so the item name keeps its own color
    private static final Pattern formatCodePattern = Pattern.compile("(?i)[§&][0-9a-fA-fk-orK-OR](?=\\{name\\})");

    private List<Enchantment> sortedEnchants(Set<Enchantment> enchants) {
        // Sorts a copy, leaving the enchantment set untouched.
        List<Enchantment> sorted = new ArrayList<>(enchants);
        sorted.sort((a, b) -> {
            String keyA = enchantKey(a);
            String keyB = enchantKey(b);
            int indexA = enchantOrder.indexOf(keyA);
            int indexB = enchantOrder.indexOf(keyB);
            // Known keys follow their index in enchantOrder, and unknown keys go after all known
            // ones in alphabetical order: {foo, mending, sharpness} sorts to sharpness, mending,
            // foo.
            if (indexA == -1 && indexB == -1) return keyA.compareTo(keyB);
            if (indexA == -1) return 1;
            if (indexB == -1) return -1;
            return Integer.compare(indexA, indexB);
        });
        return sorted;
    }

    private String enchantKey(Enchantment ench) {
        // Strips a minecraft: namespace prefix, then maps legacy names to modern keys, so
        // DAMAGE_ALL ends as "sharpness".
        String name = enchantName(ench).toLowerCase();
        if (name.startsWith("minecraft:")) name = name.substring(10);
        return enchantAliases.getOrDefault(name, name);
    }

    private String enchantDisplayName(Enchantment ench) {
        String key = enchantKey(ench);
        // Keys missing from the table fall back to title case, so "foo_bar" displays as "Foo Bar".
        String mapped = enchantDisplayNames.get(key.toLowerCase());
        return mapped != null ? mapped : toTitleCase(key);
    }

    private String enchantName(Enchantment ench) {
        // On servers with namespaced keys this returns the key without its namespace, e.g.
        // "sharpness"; if reflection was not resolved or throws, the legacy getName in lowercase
        // is used.
        if (enchantGetKeyMethod != null && namespacedKeyGetKeyMethod != null) {
            try {
                Object key = enchantGetKeyMethod.invoke(ench);
                return (String) namespacedKeyGetKeyMethod.invoke(key);
            } catch (Exception ignored) {
            }
        }
        return ench.getName().toLowerCase();
    }

    private boolean isCursed(Enchantment ench) {
        try {
            // Calls isCursed reflectively so servers without that method still work; if the call
            // fails, any key containing "curse", such as "binding_curse", counts as a curse.
            Method m = ench.getClass().getMethod("isCursed");
            return (boolean) m.invoke(ench);
        } catch (Exception e) {
            String key = enchantKey(ench);
            return key.contains("curse");
        }
    }

    private String materialName(Material mat) {
        // DIAMOND_SWORD becomes "Diamond Sword"; custom names never pass through here.
        return toTitleCase(mat.name());
    }

    private String toTitleCase(String name) {
        // Underscores become spaces and empty words are skipped, so "A__B" still gives "A B" with
        // a single space; trim removes the trailing space.
        String lower = name.toLowerCase().replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String word : lower.split(" ")) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }
        return sb.toString().trim();
    }

    private String toRoman(int num) {
        // Values outside 1-3999 are returned as decimal digits; inside, the greedy table builds
        // numerals such as 4 to IV and 1994 to MCMXCIV.
        if (num < 1 || num > 3999) return String.valueOf(num);
        StringBuilder sb = new StringBuilder();
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        for (int i = 0; i < values.length; i++) {
            while (num >= values[i]) {
                num -= values[i];
                sb.append(numerals[i]);
            }
        }
        return sb.toString();
    }

    // Uses whichever append overload the running BungeeCord chat API provides, falling back to legacy text
    private void appendComponents(ComponentBuilder builder, BaseComponent[] components) {
        // A null array appends nothing; if a reflective call throws, the catch appends every
        // component again as legacy text.
        if (components == null) return;
        try {
            if (appendArrayMethod != null) {
                appendArrayMethod.invoke(builder, (Object) components);
            } else if (appendSingleMethod != null) {
                for (BaseComponent c : components) {
                    appendSingleMethod.invoke(builder, c);
                }
            } else {
                for (BaseComponent c : components) {
                    builder.append(TextComponent.toLegacyText(c));
                }
            }
        } catch (Exception e) {
            for (BaseComponent c : components) {
                builder.append(TextComponent.toLegacyText(c));
            }
        }
    }

    /**
     * Resolved once at class load; a null result means this chat API lacks the overload, and
     * appendComponents then takes the next path.
     */
    private static final Method appendArrayMethod;
    static {
        Method m = null;
        try {
            m = ComponentBuilder.class.getMethod("append", BaseComponent[].class);
        } catch (Exception ignored) {
        }
        appendArrayMethod = m;
    }

    private static final Method appendSingleMethod;
    static {
        Method m = null;
        try {
            m = ComponentBuilder.class.getMethod("append", BaseComponent.class);
        } catch (Exception ignored) {
        }
        appendSingleMethod = m;
    }

    private static final Method enchantGetKeyMethod;
    static {
        Method m = null;
        try {
            m = Enchantment.class.getMethod("getKey");
        } catch (Exception ignored) {
        }
        enchantGetKeyMethod = m;
    }

    private static final Method namespacedKeyGetKeyMethod;
    static {
        Method m = null;
        // Depends on enchantGetKeyMethod, so this block must stay textually after the one that
        // sets it, since static initializers run in source order.
        if (enchantGetKeyMethod != null) {
            try {
                // A real enchantment supplies a key object whose class then provides getKey; if
                // any step fails the method stays null and enchantName uses getName.
                Object sampleKey = enchantGetKeyMethod.invoke(Enchantment.DURABILITY);
                m = sampleKey.getClass().getMethod("getKey");
            } catch (Exception ignored) {
            }
        }
        namespacedKeyGetKeyMethod = m;
    }

    /**
     * True when the server has the separate main-hand API; heldItem uses it to choose between the
     * main-hand and the single-hand getter.
     */
    private static final boolean mainHandSupported;
    static {
        boolean supported = false;
        try {
            PlayerInventory.class.getMethod("getItemInMainHand");
            supported = true;
        } catch (Exception ignored) {
        }
        mainHandSupported = supported;
    }

    // Legacy Bukkit enchantment names mapped to their modern keys
    private static final Map<String, String> enchantAliases = new HashMap<>();
    /**
     * Keys are the modern names produced by enchantKey; any key missing here is displayed in title
     * case instead.
     */
    private static final Map<String, String> enchantDisplayNames = new HashMap<>();

    static {
        // Keys are lowercase legacy Bukkit names, since enchantKey lowercases before the lookup.
        enchantAliases.put("damage_all", "sharpness");
        enchantAliases.put("damage_undead", "smite");
        enchantAliases.put("damage_arthropods", "bane_of_arthropods");
        enchantAliases.put("dig_speed", "efficiency");
        enchantAliases.put("durability", "unbreaking");
        enchantAliases.put("loot_bonus_mobs", "looting");
        enchantAliases.put("loot_bonus_blocks", "fortune");
        enchantAliases.put("protection_environmental", "protection");
        enchantAliases.put("protection_explosions", "blast_protection");
        enchantAliases.put("protection_fall", "feather_falling");
        enchantAliases.put("protection_fire", "fire_protection");
        enchantAliases.put("protection_projectile", "projectile_protection");
        enchantAliases.put("oxygen", "respiration");
        enchantAliases.put("water_worker", "aqua_affinity");
        enchantAliases.put("arrow_damage", "power");
        enchantAliases.put("arrow_knockback", "punch");
        enchantAliases.put("arrow_fire", "flame");
        enchantAliases.put("arrow_infinite", "infinity");
        enchantAliases.put("luck", "luck_of_the_sea");
        enchantAliases.put("silktouch", "silk_touch");
        enchantAliases.put("sweeping", "sweeping_edge");

        // Only names that title case would not reproduce need an entry, such as "Bane of
        // Arthropods" and the two curses; the others are listed explicitly as well.
        enchantDisplayNames.put("sharpness", "Sharpness");
        enchantDisplayNames.put("smite", "Smite");
        enchantDisplayNames.put("bane_of_arthropods", "Bane of Arthropods");
        enchantDisplayNames.put("power", "Power");
        enchantDisplayNames.put("impaling", "Impaling");
        enchantDisplayNames.put("density", "Density");
        enchantDisplayNames.put("breach", "Breach");
        enchantDisplayNames.put("looting", "Looting");
        enchantDisplayNames.put("fire_aspect", "Fire Aspect");
        enchantDisplayNames.put("knockback", "Knockback");
        enchantDisplayNames.put("sweeping_edge", "Sweeping Edge");
        enchantDisplayNames.put("punch", "Punch");
        enchantDisplayNames.put("flame", "Flame");
        enchantDisplayNames.put("infinity", "Infinity");
        enchantDisplayNames.put("loyalty", "Loyalty");
        enchantDisplayNames.put("channeling", "Channeling");
        enchantDisplayNames.put("riptide", "Riptide");
        enchantDisplayNames.put("multishot", "Multishot");
        enchantDisplayNames.put("piercing", "Piercing");
        enchantDisplayNames.put("quick_charge", "Quick Charge");
        enchantDisplayNames.put("wind_burst", "Wind Burst");
        enchantDisplayNames.put("unbreaking", "Unbreaking");
        enchantDisplayNames.put("mending", "Mending");
        enchantDisplayNames.put("efficiency", "Efficiency");
        enchantDisplayNames.put("fortune", "Fortune");
        enchantDisplayNames.put("silk_touch", "Silk Touch");
        enchantDisplayNames.put("protection", "Protection");
        enchantDisplayNames.put("fire_protection", "Fire Protection");
        enchantDisplayNames.put("blast_protection", "Blast Protection");
        enchantDisplayNames.put("projectile_protection", "Projectile Protection");
        enchantDisplayNames.put("feather_falling", "Feather Falling");
        enchantDisplayNames.put("respiration", "Respiration");
        enchantDisplayNames.put("aqua_affinity", "Aqua Affinity");
        enchantDisplayNames.put("thorns", "Thorns");
        enchantDisplayNames.put("depth_strider", "Depth Strider");
        enchantDisplayNames.put("frost_walker", "Frost Walker");
        enchantDisplayNames.put("soul_speed", "Soul Speed");
        enchantDisplayNames.put("swift_sneak", "Swift Sneak");
        enchantDisplayNames.put("luck_of_the_sea", "Luck of the Sea");
        enchantDisplayNames.put("lure", "Lure");
        enchantDisplayNames.put("binding_curse", "Curse of Binding");
        enchantDisplayNames.put("vanishing_curse", "Curse of Vanishing");
    }

    // Order in which enchantments are listed in the hover text
    private static final List<String> enchantOrder = Arrays.asList(
            "protection", "fire_protection", "feather_falling", "blast_protection",
            "projectile_protection", "respiration", "aqua_affinity", "thorns",
            "depth_strider", "frost_walker", "binding_curse", "soul_speed", "swift_sneak",
            "sharpness", "smite", "bane_of_arthropods", "knockback", "fire_aspect",
            "looting", "sweeping_edge", "efficiency", "silk_touch", "unbreaking",
            "fortune", "power", "punch", "flame", "infinity", "luck_of_the_sea",
            "lure", "loyalty", "impaling", "riptide", "channeling", "multishot",
            "quick_charge", "piercing", "density", "breach", "wind_burst",
            "mending", "vanishing_curse"
    );

    /**
     * Probed like mainHandSupported; snapshotInventory reads the offhand only when this is true.
     */
    private static final boolean offHandSupported;
    static {
        boolean supported = false;
        try {
            PlayerInventory.class.getMethod("getItemInOffHand");
            supported = true;
        } catch (Exception ignored) {
        }
        offHandSupported = supported;
    }

    private ItemStack heldItem(Player player) {
        // Servers without main-hand support use the single-hand getter, so the same call works on
        // both API generations.
        return mainHandSupported ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInHand();
    }

    public void cacheSnapshot(String snapshotId, String playerName, boolean isEnderChest, String serializedData) {
        // Stores the rebuilt snapshot under the given id; malformed data is logged by
        // deserializeSnapshot and nothing is stored.
        Snapshot s = deserializeSnapshot(serializedData);
        if (s != null) {
            snapshots.put(snapshotId, s);
        }
    }

    public String serializeSnapshot(Snapshot snapshot) {
        // Compact keys: p is the player name, ec the ender chest flag, c the contents, ar the
        // armor and oh the offhand.
        JSONObject obj = new JSONObject();
        obj.put("p", snapshot.playerName);
        obj.put("ec", snapshot.enderChest);

        JSONArray contentsArr = new JSONArray();
        if (snapshot.contents != null) {
            for (ItemStack item : snapshot.contents) {
                // Null slots are written as JSON null so slot positions survive the round trip.
                contentsArr.put(item != null ? serializeItem(item) : JSONObject.NULL);
            }
        }
        obj.put("c", contentsArr);

        JSONArray armorArr = new JSONArray();
        if (snapshot.armor != null) {
            for (ItemStack item : snapshot.armor) {
                armorArr.put(item != null ? serializeItem(item) : JSONObject.NULL);
            }
        }
        // ar is always written, even empty for an ender chest, so deserializeSnapshot yields an
        // array rather than null.
        obj.put("ar", armorArr);

        // oh is written only for a present offhand, so its absence reads back as null.
        if (snapshot.offHand != null) {
            obj.put("oh", serializeItem(snapshot.offHand));
        }

        return obj.toString();
    }

    public Snapshot deserializeSnapshot(String data) {
        try {
            // p, ec and c are read with the strict getters, so missing any of them throws and
            // lands in the catch, returning null.
            JSONObject obj = new JSONObject(data);
            String playerName = obj.getString("p");
            boolean enderChest = obj.getBoolean("ec");

            JSONArray contentsArr = obj.getJSONArray("c");
            ItemStack[] contents = new ItemStack[contentsArr.length()];
            for (int i = 0; i < contentsArr.length(); i++) {
                if (contentsArr.isNull(i)) {
                    contents[i] = null;
                } else {
                    contents[i] = deserializeItem(contentsArr.getJSONObject(i));
                }
            }

            // ar and oh use the optional getters, so data without them still loads.
            JSONArray armorArr = obj.optJSONArray("ar");
            ItemStack[] armor = null;
            if (armorArr != null) {
                armor = new ItemStack[armorArr.length()];
                for (int i = 0; i < armorArr.length(); i++) {
                    if (armorArr.isNull(i)) {
                        armor[i] = null;
                    } else {
                        armor[i] = deserializeItem(armorArr.getJSONObject(i));
                    }
                }
            }

            ItemStack offHand = null;
            JSONObject ohObj = obj.optJSONObject("oh");
            if (ohObj != null) {
                offHand = deserializeItem(ohObj);
            }

            // The constructor stamps the current time, so a received snapshot expires five minutes
            // after it arrives here, not after it was first taken.
            return new Snapshot(playerName, contents, armor, offHand, enderChest);
        } catch (Exception e) {
            plugin.getLogger().warning("Error al deserializar snapshot de inventario: " + e.getMessage());
            return null;
        }
    }

    private JSONObject serializeItem(ItemStack item) {
        // Air and null are not serialized; this returns null for them.
        if (item == null || item.getType() == Material.AIR) return null;
        JSONObject obj = new JSONObject();
        String materialName = item.getType().name();
        try {
            // The XSeries name is stored when possible so another server version can resolve the
            // same material; otherwise the Bukkit enum name is kept.
            XMaterial xmat = XMaterial.matchXMaterial(item);
            materialName = xmat.name();
        } catch (Throwable ignored) {
        }
        obj.put("m", materialName);
        obj.put("a", item.getAmount());

        try {
            // du is written only when non-zero; deserializeItem treats a missing value as 0.
            short dur = item.getDurability();
            if (dur != 0) obj.put("du", dur);
        } catch (Throwable ignored) {
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) obj.put("d", meta.getDisplayName());
            if (meta.hasLore()) obj.put("l", new JSONArray(meta.getLore()));

            Map<Enchantment, Integer> enchants = meta.getEnchants();
            if (!enchants.isEmpty()) {
                JSONObject enchObj = new JSONObject();
                for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
                    String key;
                    try {
                        // Stores the key without namespace (e.g. "sharpness") or, on servers
                        // without keys, the legacy name (e.g. "DAMAGE_ALL"); findEnchantment
                        // accepts both forms.
                        key = entry.getKey().getKey().getKey();
                    } catch (Throwable ignored) {
                        key = entry.getKey().getName();
                    }
                    enchObj.put(key, entry.getValue());
                }
                obj.put("e", enchObj);
            }

            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                // Reads the head's GameProfile reflectively to keep its skin texture
                try {
                    // The profile field is searched up the meta's class hierarchy and made
                    // accessible, since the field is not public.
                    Field profileField = findField(skullMeta.getClass(), "profile");
                    profileField.setAccessible(true);
                    Object profile = profileField.get(skullMeta);
                    if (profile != null) {
                        String name = getProfileName(profile);
                        if (name != null && !name.isEmpty()) {
                            obj.put("skOwner", name);
                        }
                        UUID id = getProfileId(profile);
                        if (id != null) obj.put("skId", id.toString());
                        Object properties = getProfileProperties(profile);
                        if (properties != null) {
                            try {
                                // Reads the profile's "textures" entries through Guava's Multimap
                                // interface and stores the first one's value and, when present,
                                // its signature.
                                Class<?> multimapClass = Class.forName("com.google.common.collect.Multimap");
                                Method getMethod = multimapClass.getMethod("get", Object.class);
                                Collection<?> textures = (Collection<?>) getMethod.invoke(properties, "textures");
                                if (textures != null && !textures.isEmpty()) {
                                    Object prop = textures.iterator().next();
                                    String val = (String) prop.getClass().getMethod("getValue").invoke(prop);
                                    obj.put("skTex", val);
                                    try {
                                        String sig = (String) prop.getClass().getMethod("getSignature").invoke(prop);
                                        if (sig != null) obj.put("skSig", sig);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            } catch (Throwable ignored) {
                                // If the Multimap path throws, the properties object's own get
                                // method is tried, storing the value but no signature.
                                Method getMethod = properties.getClass().getMethod("get", Object.class);
                                Collection<?> textures = (Collection<?>) getMethod.invoke(properties, "textures");
                                if (textures != null && !textures.isEmpty()) {
                                    Object prop = textures.iterator().next();
                                    String val = (String) prop.getClass().getMethod("getValue").invoke(prop);
                                    obj.put("skTex", val);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // When profile reflection fails, only the owner name is kept, read through the
                    // SkullMeta owner API.
                    plugin.getLogger().warning("[Quickchat] Error al serializar GameProfile de la cabeza (reflexion): " + e.getMessage());
                    try {
                        if (skullMeta.hasOwner()) {
                            obj.put("skOwner", skullMeta.getOwner());
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Without a texture, try the owner's profile if that player is online
                if (!obj.has("skTex") && obj.has("skOwner")) {
                    // The owner's texture can be taken from the live profile only while that
                    // player is online with this exact name.
                    String ownerName = obj.getString("skOwner");
                    try {
                        Player ownerPlayer = Bukkit.getPlayerExact(ownerName);
                        if (ownerPlayer != null) {
                            // getProfile is looked up on the runtime player class, since the
                            // Bukkit Player interface shown here does not declare it.
                            Method getProfileMethod = ownerPlayer.getClass().getMethod("getProfile");
                            Object profile = getProfileMethod.invoke(ownerPlayer);
                            if (profile != null) {
                                UUID id = getProfileId(profile);
                                if (id != null) obj.put("skId", id.toString());
                                Object properties = getProfileProperties(profile);
                                if (properties != null) {
                                    Class<?> multimapClass = Class.forName("com.google.common.collect.Multimap");
                                    Method getMethod = multimapClass.getMethod("get", Object.class);
                                    Collection<?> textures = (Collection<?>) getMethod.invoke(properties, "textures");
                                    if (textures != null && !textures.isEmpty()) {
                                        Object prop = textures.iterator().next();
                                        String val = (String) prop.getClass().getMethod("getValue").invoke(prop);
                                        obj.put("skTex", val);
                                        try {
                                            String sig = (String) prop.getClass().getMethod("getSignature").invoke(prop);
                                            if (sig != null) obj.put("skSig", sig);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        plugin.getLogger().warning("[Quickchat] Error al resolver skin del jugador online '" + ownerName + "': " + e.getMessage());
                    }
                }
            }
        }
        return obj;
    }

    private ItemStack deserializeItem(JSONObject obj) {
        if (obj == null) return null;
        // m and a are required, so a missing key throws to deserializeSnapshot's catch and the
        // whole snapshot is dropped.
        String materialName = obj.getString("m");
        int amount = obj.getInt("a");
        short durability = (short) obj.optInt("du", 0);
        ItemStack item = null;
        boolean fallback = false;
        try {
            // The first attempt resolves the name through XSeries, which also maps names stored by
            // other server versions.
            XMaterial xmat = XMaterial.matchXMaterial(materialName).orElse(null);
            if (xmat != null) {
                item = xmat.parseItem();
                if (item != null) {
                    item.setAmount(amount);
                    if (durability != 0) item.setDurability(durability);
                }
            }
        } catch (Throwable ignored) {
        }
        if (item == null) {
            // Unknown material on this server version: substitute a placeholder item
            Material mat = null;
            try {
                // The Bukkit enum name is tried next; only when it is unknown does fallback become
                // true.
                mat = Material.valueOf(materialName);
            } catch (IllegalArgumentException e) {
                // On a server without netherite, NETHERITE_SWORD becomes DIAMOND_SWORD; otherwise
                // STONE is used, and AIR if even STONE is missing.
                if (materialName.startsWith("NETHERITE_")) {
                    try {
                        mat = Material.valueOf(materialName.replace("NETHERITE_", "DIAMOND_"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                if (mat == null) {
                    try {
                        mat = Material.valueOf("STONE");
                    } catch (IllegalArgumentException ignored) {
                        mat = Material.AIR;
                    }
                }
                fallback = true;
            }
            item = new ItemStack(mat, amount, durability);
        }
        // Legacy skull item needs data value 3 to be a player head
        if (item != null && item.getType().name().equals("SKULL_ITEM") && (obj.has("skTex") || obj.has("skOwner"))) {
            item.setDurability((short) 3);
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = obj.optString("d", null);
            List<String> lore = new ArrayList<>();
            JSONArray loreArr = obj.optJSONArray("l");
            if (loreArr != null) {
                for (int i = 0; i < loreArr.length(); i++) lore.add(loreArr.getString(i));
            }
            if (fallback) {
                // For NETHERITE_SWORD the name gets "NETHERITE SWORD" for {material}, while the
                // lore line uses the raw name and is inserted above any stored lore.
                String niceName = materialName.replace("_", " ");
                name = ColorUtils.colorize(fallbackDisplayName.replace("{material}", niceName));
                lore.add(0, ColorUtils.colorize(fallbackLore.replace("{material}", materialName)));
            }
            if (name != null) meta.setDisplayName(name);
            if (!lore.isEmpty()) meta.setLore(lore);
            JSONObject enchObj = obj.optJSONObject("e");
            if (enchObj != null) {
                for (String key : enchObj.keySet()) {
                    int level = enchObj.getInt(key);
                    Enchantment ench = findEnchantment(key);
                    if (ench != null) {
                        try {
                            // The true flag ignores level restrictions, so levels above the
                            // vanilla maximum are kept.
                            meta.addEnchant(ench, level, true);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                String owner = obj.optString("skOwner", null);
                String texture = obj.optString("skTex", null);
                boolean textureApplied = false;
                // A stored texture is applied first through XSkull; on failure the error is logged
                // with its stack trace.
                if (texture != null) {
                    try {
                        XSkull.of(skullMeta).profile(Profileable.detect(texture)).apply();
                        textureApplied = true;
                    } catch (Throwable e) {
                        plugin.getLogger().warning("[Quickchat] Error al aplicar textura de cabeza con XSkull: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // The owner name is used only when no texture was applied, letting XSkull look up
                // that player's profile.
                if (!textureApplied && owner != null) {
                    try {
                        XSkull.of(skullMeta).profile(Profileable.detect(owner)).apply();
                    } catch (Throwable ignored) {
                    }
                }
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Lookup chain: namespaced key, then getByName on the uppercase key, then the legacy alias;
     * "sharpness" on an old server fails the first two and resolves through DAMAGE_ALL.
     */
    private Enchantment findEnchantment(String key) {
        try {
            Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey");
            Object namespacedKey = namespacedKeyClass.getMethod("minecraft", String.class).invoke(null, key.toLowerCase());
            Enchantment ench = (Enchantment) Enchantment.class.getMethod("getByKey", namespacedKeyClass).invoke(null, namespacedKey);
            if (ench != null) return ench;
        } catch (Throwable ignored) {
        }
        try {
            Enchantment ench = Enchantment.getByName(key.toUpperCase());
            if (ench != null) return ench;
        } catch (Throwable ignored) {
        }
        String legacyName = legacyEnchantName(key.toUpperCase());
        if (legacyName != null) {
            try {
                return Enchantment.getByName(legacyName);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private String legacyEnchantName(String modernName) {
        // Expects uppercase modern names and returns null for any name without a legacy
        // equivalent.
        switch (modernName) {
            case "SHARPNESS": return "DAMAGE_ALL";
            case "UNBREAKING": return "DURABILITY";
            case "EFFICIENCY": return "DIG_SPEED";
            case "PROTECTION": return "PROTECTION_ENVIRONMENTAL";
            case "FEATHER_FALLING": return "PROTECTION_FALL";
            case "FIRE_PROTECTION": return "PROTECTION_FIRE";
            case "BLAST_PROTECTION": return "PROTECTION_EXPLOSIONS";
            case "PROJECTILE_PROTECTION": return "PROTECTION_PROJECTILE";
            case "RESPIRATION": return "OXYGEN";
            case "AQUA_AFFINITY": return "WATER_WORKER";
            case "BANE_OF_ARTHROPODS": return "DAMAGE_ARTHROPODS";
            case "SMITE": return "DAMAGE_UNDEAD";
            case "LOOTING": return "LOOT_BONUS_MOBS";
            case "POWER": return "ARROW_DAMAGE";
            case "PUNCH": return "ARROW_KNOCKBACK";
            case "FLAME": return "ARROW_FIRE";
            case "INFINITY": return "ARROW_INFINITE";
            case "LUCK_OF_THE_SEA": return "LUCK";
            case "FORTUNE": return "LOOT_BONUS_BLOCKS";
            case "CURSE_OF_BINDING": return "BINDING_CURSE";
            case "CURSE_OF_VANISHING": return "VANISHING_CURSE";
            default: return null;
        }
    }

    /**
     * Walks from the given class up through its superclasses and throws only after the whole
     * hierarchy lacks the field.
     */
    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in hierarchy of " + clazz.getName());
    }

    // Record-style accessor first (newer authlib), then the getter
    private static String getProfileName(Object profile) {
        if (profile == null) return null;
        try {
            try {
                Method m = profile.getClass().getMethod("name");
                return (String) m.invoke(profile);
            } catch (NoSuchMethodException ignored) {
                Method m = profile.getClass().getMethod("getName");
                return (String) m.invoke(profile);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uses the same two-step accessor lookup as getProfileName, and any failure yields null so
     * callers just skip the id.
     */
    private static UUID getProfileId(Object profile) {
        if (profile == null) return null;
        try {
            try {
                Method m = profile.getClass().getMethod("id");
                return (UUID) m.invoke(profile);
            } catch (NoSuchMethodException ignored) {
                Method m = profile.getClass().getMethod("getId");
                return (UUID) m.invoke(profile);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the raw properties object; serializeItem then reads its "textures" entries by
     * reflection.
     */
    private static Object getProfileProperties(Object profile) {
        if (profile == null) return null;
        try {
            try {
                Method m = profile.getClass().getMethod("properties");
                return m.invoke(profile);
            } catch (NoSuchMethodException ignored) {
                Method m = profile.getClass().getMethod("getProperties");
                return m.invoke(profile);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * One entry per placeholder text for a single buildMessage call, carrying the kind and the
     * sender's permission for that kind.
     */
    private static final class PlaceholderEntry {
        final String text;
        final PlaceholderType type;
        final boolean permitted;

        PlaceholderEntry(String text, PlaceholderType type, boolean permitted) {
            this.text = text;
            this.type = type;
            this.permitted = permitted;
        }
    }

    private enum PlaceholderType {
        ITEM, INVENTORY, ENDERCHEST
    }

    /**
     * Immutable holder of cloned items; armor and offHand are null for ender chest snapshots, and
     * contents holds either the 36 player slots or the chest slots.
     */
    private static final class Snapshot {
        final String playerName;
        final ItemStack[] contents;
        final ItemStack[] armor;
        final ItemStack offHand;
        final boolean enderChest;
        /**
         * Milliseconds at construction, used both for expiry and for picking the oldest entry in
         * pruneSnapshots.
         */
        final long timestamp;

        Snapshot(String playerName, ItemStack[] contents, ItemStack[] armor, ItemStack offHand, boolean enderChest) {
            this.playerName = playerName;
            this.contents = contents;
            this.armor = armor;
            this.offHand = offHand;
            this.enderChest = enderChest;
            this.timestamp = System.currentTimeMillis();
        }

        // Snapshots are valid for five minutes
        boolean isExpired() {
            // Strictly greater than, so a snapshot exactly 300000 ms old still opens; expiry is
            // checked only in openSnapshot and pruneSnapshots, never on a timer.
            return System.currentTimeMillis() - this.timestamp > 300_000L;
        }
    }
}
