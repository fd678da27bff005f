/*
 * Checks how the tower's config files are written, read and reloaded on a server started in a
 * temporary folder. The files live under config/cobblemon_battle_tower, and values are read from
 * the shared objects returned by get().
 */
package battle.tower.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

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

    @Test
    void aCooldownSetByCommandIsWrittenBackAndReadAfterARestart() {
        TestHost.console(server, "/bt runcooldown 90");
        assertEquals(90, BattleTowerConfig.get().runCooldownSeconds);
        // Ninety seconds is reported both as 1 minute 30 seconds and in raw seconds.
        assertEquals("Run cooldown set to 1 minutes 30 seconds (90 seconds).", server.getConsoleMessages().getLast());
        TestHost.stopServer(server);

        // Changing the in-memory value after stopping proves that the restart read 90 back from
        // the file.
        BattleTowerConfig.get().runCooldownSeconds = 5;
        TestHost.startServer(serverDir);
        assertEquals(90, BattleTowerConfig.get().runCooldownSeconds);
    }

    @Test
    void everyFileIsWrittenWithItsDefaultsAtServerStart() {
        for (String file : List.of("config.json", "item_usage.json", "bp_rewards.json", "boss_bp_rewards.json",
                "shop.json", "tasks.json", "tips.json")) {
            assertTrue(Files.exists(configDir.resolve(file)), file);
        }
    }

    @Test
    void aBrokenFileFailsTheReloadCommandAndKeepsTheValues() throws Exception {
        BattleTowerConfig.get().maxLegendaries = 2;
        // The JSON is cut off mid-object, so it cannot be parsed.
        Files.writeString(configDir.resolve("config.json"), "{\"maxLegendaries\": ");

        TestHost.console(server, "/bp reload");
        assertTrue(server.getConsoleMessages().getLast().startsWith("Failed to reload"), server.getConsoleMessages().getLast());
        // The failed reload leaves the values already in memory untouched.
        assertEquals(2, BattleTowerConfig.get().maxLegendaries);

        // At server start the same file is logged and skipped instead.
        BattleTowerConfig.load(server, false);
        assertEquals(2, BattleTowerConfig.get().maxLegendaries);
    }

    @Test
    void itemUsesFollowTheTierOfTheFloor() {
        ItemUsageConfig usage = ItemUsageConfig.get();
        // Floor 0 allows no uses, floor 10 allows 3, floor 11 drops to 2 and floor 500 to 1, so
        // the allowance falls as the floor rises through its tiers.
        assertEquals(0, usage.getMaxItemUsesForFloor(0));
        assertEquals(3, usage.getMaxItemUsesForFloor(10));
        assertEquals(2, usage.getMaxItemUsesForFloor(11));
        assertEquals(1, usage.getMaxItemUsesForFloor(500));
    }
}
