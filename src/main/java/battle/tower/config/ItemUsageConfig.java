/*
 * Maps a floor to the number of bag item uses allowed, through a list of tiers that each start at
 * a floor. The list is read from item_usage.json and searched by a full scan, so the tiers need no
 * particular order in the file.
 */
package battle.tower.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Bag item uses allowed in a tower battle, by floor; kept in item_usage.json.
 */
public class ItemUsageConfig {
    private static final String FILE_NAME = "item_usage.json";
    private static ItemUsageConfig instance = new ItemUsageConfig();

    public String description = "Each tier applies from its floor on, up to the next tier. Floors below every tier allow no items.";
    /**
     * The defaults allow 3 uses on floors 1 to 10, 2 on floors 11 to 30 and 1 from floor 31 on.
     */
    public List<Tier> tiers = new ArrayList<>(List.of(new Tier(1, 3), new Tier(11, 2), new Tier(31, 1)));

    public static class Tier {
        public int fromFloor;
        public int maxItemUses;

        public Tier(int fromFloor, int maxItemUses) {
            this.fromFloor = fromFloor;
            this.maxItemUses = maxItemUses;
        }
    }

    public static ItemUsageConfig get() {
        return instance;
    }

    public static void load(MinecraftServer server, boolean reload) {
        instance = BattleTowerConfig.loadFile(server, reload, FILE_NAME, ItemUsageConfig.class, ItemUsageConfig::new, instance);
    }

    /**
     * The tier with the highest starting floor at or below the floor decides.
     */
    public int getMaxItemUsesForFloor(int floor) {
        Tier best = null;
        if (tiers != null) {
            for (Tier tier : tiers) {
                // Only a strictly higher start replaces the current best, so of two tiers with the
                // same start the earlier one in the list wins. Example: floor 15 matches the tiers
                // starting at 1 and 11, and 11 wins.
                if (tier != null && tier.fromFloor <= floor && (best == null || tier.fromFloor > best.fromFloor)) {
                    best = tier;
                }
            }
        }
        // With no matching tier, as on floor 0 or with an empty list, no items are allowed; a
        // negative count also becomes 0.
        return best == null ? 0 : Math.max(0, best.maxItemUses);
    }
}
