package battle.tower.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.battle.BattleTowerManager;
import battle.tower.data.BattleSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleTowerConfigTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;
    Path configDir;

    @BeforeEach
    void startServer() {
        server = TestHost.startServer(serverDir);
        configDir = serverDir.resolve("config/cobblemon_battle_tower");
    }

    @AfterEach
    void restoreDefaults() throws Exception {
        TestHost.restoreDefaultConfigs(server);
    }

    private void runAsConsole(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    @Test
    void aCooldownSetByCommandIsWrittenBackAndReadAfterARestart() {
        runAsConsole("/bt runcooldown 90");
        assertEquals(90, BattleTowerConfig.get().runCooldownSeconds);
        TestHost.stopServer(server);

        BattleTowerConfig.get().runCooldownSeconds = 5;
        TestHost.startServer(serverDir);
        assertEquals(90, BattleTowerConfig.get().runCooldownSeconds);
    }

    @Test
    void everyFileIsWrittenWithItsDefaultsAndEditsApplyOnReload() throws Exception {
        for (String file : List.of("config.json", "item_usage.json", "bp_rewards.json", "boss_bp_rewards.json",
                "shop.json", "tasks.json", "tips.json")) {
            assertTrue(Files.exists(configDir.resolve(file)), file);
        }
        assertEquals(2 * 10 + 10, BPRewardsConfig.get().calculateRunBP(10));

        Files.writeString(configDir.resolve("bp_rewards.json"), "{\"bpPerFloor\": 5, \"milestoneBonuses\": {\"3\": 100}}");
        runAsConsole("/bp reload");
        assertEquals(5 * 2, BPRewardsConfig.get().calculateRunBP(2));
        assertEquals(5 * 3 + 100, BPRewardsConfig.get().calculateRunBP(3));
    }

    @Test
    void aBrokenFileFailsTheReloadCommandAndKeepsTheValues() throws Exception {
        BattleTowerConfig.get().maxLegendaries = 2;
        Files.writeString(configDir.resolve("config.json"), "{\"maxLegendaries\": ");

        runAsConsole("/bp reload");
        assertTrue(server.getConsoleMessages().getLast().startsWith("Failed to reload"), server.getConsoleMessages().getLast());
        assertEquals(2, BattleTowerConfig.get().maxLegendaries);

        // At server start the same file is logged and skipped instead.
        BattleTowerConfig.load(server, false);
        assertEquals(2, BattleTowerConfig.get().maxLegendaries);
    }

    @Test
    void bannedSpeciesAreRefusedAtLockInWhateverTheirCase() {
        BattleTowerConfig.get().bannedPokemon = List.of("GARCHOMP");
        BattleTowerConfig.get().bossModeBannedPokemon = List.of("snorlax");
        ServerPlayer player = TestHost.join(server, "BanBo", "Pikachu", "Garchomp");
        assertFalse(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("LEVEL_50", false, "SINGLES", "NORMAL", 1)));
        assertTrue(player.getReceivedMessages().contains("Garchomp is banned in this mode."));
        assertTrue(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("LEVEL_50", true, "SINGLES", "NORMAL", 1)));

        assertTrue(BattleTowerConfig.get().isBossModePokemonBanned("Snorlax"));
        assertFalse(BattleTowerConfig.get().isBossModePokemonBanned("Garchomp"));
    }

    @Test
    void itemUsesFollowTheTierOfTheFloor() {
        ItemUsageConfig usage = ItemUsageConfig.get();
        assertEquals(0, usage.getMaxItemUsesForFloor(0));
        assertEquals(3, usage.getMaxItemUsesForFloor(10));
        assertEquals(2, usage.getMaxItemUsesForFloor(11));
        assertEquals(1, usage.getMaxItemUsesForFloor(500));
    }
}
