/*
 * Holds the BP rules for singles, doubles and co-op runs as a singleton, which load replaces with
 * the contents of bp_rewards.json.
 */
package battle.tower.config;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;

/**
 * BP paid at the end of a singles, doubles or co-op run; kept in bp_rewards.json.
 */
public class BPRewardsConfig extends BPRewardRules {
    private static final String FILE_NAME = "bp_rewards.json";
    private static BPRewardsConfig instance = new BPRewardsConfig();

    public BPRewardsConfig() {
        // The defaults pay 2 BP per floor plus 10, 20, 30 and 50 at those floor counts, so 25
        // floors cleared pay 50 + 10 + 20 = 80. The TreeMap copy is mutable and keeps the keys
        // sorted.
        super(2, new TreeMap<>(Map.of(10, 10, 20, 20, 30, 30, 50, 50)));
    }

    public static BPRewardsConfig get() {
        return instance;
    }

    public static void load(MinecraftServer server, boolean reload) {
        instance = BattleTowerConfig.loadFile(server, reload, FILE_NAME, BPRewardsConfig.class, BPRewardsConfig::new, instance);
    }
}
