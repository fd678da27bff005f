/*
 * Holds the boss-mode BP rules as a singleton loaded from boss_bp_rewards.json, using the
 * calculation in BPRewardRules.
 */
package battle.tower.config;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;

/**
 * BP paid at the end of a boss run, each boss beaten counting as a floor; kept in
 * boss_bp_rewards.json.
 */
public class BossModeBPRewardsConfig extends BPRewardRules {
    private static final String FILE_NAME = "boss_bp_rewards.json";
    private static BossModeBPRewardsConfig instance = new BossModeBPRewardsConfig();

    public BossModeBPRewardsConfig() {
        // The defaults pay 10 BP per boss plus 15 at three bosses and 30 at five, so five bosses
        // beaten pay 50 + 15 + 30 = 95.
        super(10, new TreeMap<>(Map.of(3, 15, 5, 30)));
    }

    public static BossModeBPRewardsConfig get() {
        return instance;
    }

    public static void load(MinecraftServer server, boolean reload) {
        instance = BattleTowerConfig.loadFile(server, reload, FILE_NAME, BossModeBPRewardsConfig.class, BossModeBPRewardsConfig::new, instance);
    }
}
