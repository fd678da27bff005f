/*
 * Keeps the BP shop as one immutable list in a volatile field that is replaced whole and never
 * changed in place. On the server, load reads the JSON file (or writes the defaults) and passes
 * the entries through validate before publishing them. On the client, setClientItems publishes the
 * synced list as it arrives. getAllShopItems and getShopItem read whichever list was published
 * last. After validate, every entry has a non-blank unique id, a cost of zero or more, a quantity
 * of at least 1, and non-null, trimmed itemId and command strings.
 */
package battle.tower.data;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.JsonConfigFiles;
import battle.tower.network.BattleTowerNetwork.ShopItemEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * The BP shop, from config/cobblemon_battle_tower/shop.json (written with defaults when missing).
 * An item either gives itemId x quantity or runs its command ("{player}" stands for the buyer);
 * an empty string marks the one not used. The client's copy is filled from SyncShopItemsPayload.
 */
public final class ShopConfig {
    private static final String FILE_NAME = "shop.json";
    /**
     * Always an immutable list assigned in one step, so a reader on another thread sees the whole
     * old list or the whole new one. It stays empty until the first load or sync.
     */
    private static volatile List<ShopItemEntry> items = List.of();

    private ShopConfig() {
    }

    /**
     * The shape read from and written to the JSON file; validate still guards against its items
     * list being null.
     */
    private static class ShopFile {
        List<ShopItemEntry> items = new ArrayList<>();
    }

    /**
     * Rereads the file; one that cannot be read keeps the current items. Entries without an id,
     * with a repeated id, a negative cost, or neither an item nor a command are skipped.
     */
    public static void load(MinecraftServer server) {
        try {
            ShopFile file = JsonConfigFiles.readOrWriteDefaults(
                    BattleTowerConfig.getConfigDir(server).resolve(FILE_NAME), ShopFile.class, ShopConfig::defaults);
            // Assigned only after reading succeeds, so an empty file or one whose entries are all
            // invalid gives an empty shop rather than keeping the old one.
            items = validate(file.items);
            BattleTower.LOGGER.info("Loaded {} shop items", items.size());
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read {}, keeping the current shop: {}", FILE_NAME, e.getMessage());
        }
    }

    /**
     * The shop items, in file order; on the client, the last synced ones.
     */
    public static List<ShopItemEntry> getAllShopItems() {
        return items;
    }

    /**
     * The item with this id, or null.
     */
    public static ShopItemEntry getShopItem(String id) {
        // Linear scan in file order. Items from load have unique ids, so the first match is the
        // only one; a null id never matches because equals(null) is false.
        for (ShopItemEntry item : items) {
            if (item.id().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * List.copyOf rejects a null list or null elements with a NullPointerException, and copying
     * keeps later changes to the caller's list out of the shop.
     */
    public static void setClientItems(List<ShopItemEntry> synced) {
        items = List.copyOf(synced);
    }

    private static List<ShopItemEntry> validate(List<ShopItemEntry> read) {
        List<ShopItemEntry> valid = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // A missing items list is read as an empty shop instead of failing.
        for (ShopItemEntry item : read == null ? List.<ShopItemEntry>of() : read) {
            // Set.add returns false on a repeat, so the first entry with an id wins: two
            // "leftovers" entries keep only the earlier one.
            if (item == null || item.id() == null || item.id().isBlank() || !ids.add(item.id())) {
                BattleTower.LOGGER.warn("Skipping a shop item without an id or with a repeated id");
                continue;
            }
            String itemId = item.itemId() == null ? "" : item.itemId().trim();
            String command = item.command() == null ? "" : item.command().trim();
            // A cost of exactly 0 passes, giving a free item; an itemId or command made only of
            // spaces counts as empty after trimming.
            if (item.bpCost() < 0 || (itemId.isEmpty() && command.isEmpty())) {
                BattleTower.LOGGER.warn("Skipping shop item '{}': negative cost, or neither item nor command", item.id());
                continue;
            }
            // The display name falls back to the id, and a quantity below 1 is raised to 1, so 0
            // or -5 becomes 1; entries that run a command keep that quantity too.
            valid.add(new ShopItemEntry(item.id(), item.displayName() == null ? item.id() : item.displayName(),
                    item.bpCost(), itemId, Math.max(1, item.quantity()), command));
        }
        return List.copyOf(valid);
    }

    private static ShopFile defaults() {
        ShopFile file = new ShopFile();
        file.items.add(new ShopItemEntry("rare_candy", "Rare Candy", 10, "cobblemon:rare_candy", 1, ""));
        file.items.add(new ShopItemEntry("leftovers", "Leftovers", 40, "cobblemon:leftovers", 1, ""));
        file.items.add(new ShopItemEntry("choice_scarf", "Choice Scarf", 60, "cobblemon:choice_scarf", 1, ""));
        file.items.add(new ShopItemEntry("diamonds", "Diamond x3", 25, "minecraft:diamond", 3, ""));
        // Gives through a command, so itemId is the empty string and the quantity of 1 is not what
        // decides the amount.
        file.items.add(new ShopItemEntry("xp_bottles", "Bottle o' Enchanting x16", 15, "", 1,
                "give {player} minecraft:experience_bottle 16"));
        return file;
    }
}
