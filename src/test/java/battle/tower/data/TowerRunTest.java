package battle.tower.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.battle.BattleTowerManager;
import battle.tower.config.BattleTowerConfig;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs on a server the mod started, driven through BattleTowerManager as the payload handlers
 * call it, with battles ended as Cobblemon reports them.
 */
class TowerRunTest {
    /**
     * Stands still until advance is called, so the elapsed time in a test is exactly the sum of
     * its advances.
     */
    static final class TestClock extends Clock {
        Instant now = Instant.parse("2025-06-01T12:00:00Z");

        void advance(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        /**
         * Returns itself for any zone, so code that re-zones the clock still reads the same
         * advancing instant.
         */
        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }
    }

    @TempDir
    Path serverDir;
    MinecraftServer server;
    /**
     * Each test gets its own clock starting at the same fixed instant.
     */
    TestClock clock = new TestClock();

    @BeforeEach
    void startServer() {
        // Set before the server starts, so any timing the start records already uses the test
        // clock. The AfterEach step puts the system clock back so the static field does not carry
        // this clock into other tests.
        PlayerTowerData.clock = clock;
        server = TestHost.startServer(serverDir);
    }

    @AfterEach
    void restoreClock() {
        PlayerTowerData.clock = Clock.systemUTC();
    }

    static BattleSettings singles() {
        return BattleSettings.fromStrings("LEVEL_50", false, "SINGLES", "NORMAL", 2);
    }

    private void fightAndFinish(ServerPlayer player, boolean playerWins) {
        assertNotNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
        TestHost.finishBattle(player, playerWins);
        // Five seconds clear the three-second guard between battle starts before the next fight.
        clock.advance(Duration.ofSeconds(5));
    }

    @Test
    void aRunClimbsAFloorPerWinAndPaysBPWhenLost() {
        ServerPlayer player = TestHost.join(server, "RunAlex", "Pikachu", "Snorlax", "Garchomp");
        assertTrue(BattleTowerManager.lockInTeam(player, singles()));
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        assertTrue(data.isPartyLockedIn());
        assertFalse(data.isRunActive());

        for (int i = 0; i < 10; i++) {
            fightAndFinish(player, true);
        }
        assertTrue(data.isRunActive());
        // Ten wins from floor 1 reach floor 11 with a streak of 10.
        assertEquals(11, data.getCurrentFloor());
        assertEquals(10, data.getCurrentStreak());

        fightAndFinish(player, false);
        // 10 floors cleared: 10 x 2 BP, plus the bonus of 10 for the 10-floor milestone.
        assertEquals(30, data.getBpBalance());
        assertTrue(player.getReceivedMessages().contains("BP earned: 30"));
        assertFalse(data.isRunActive());
        assertFalse(data.isPartyLockedIn());
        // The loss resets the run to floor 1 with no streak, while the highest floor reached, 11,
        // is kept.
        assertEquals(1, data.getCurrentFloor());
        assertEquals(0, data.getCurrentStreak());
        assertEquals(11, data.getHighestFloor());
    }

    @Test
    void aNewRunWaitsForTheCooldownCountedFromTheEndOfTheLastRun() {
        ServerPlayer player = TestHost.join(server, "RunCid", "Pikachu");
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        assertTrue(BattleTowerManager.lockInTeam(player, singles()));
        fightAndFinish(player, false);

        // The run ended 5 seconds earlier inside fightAndFinish. 15 more make 20 seconds elapsed,
        // and 60 minus 20 leaves 40.
        clock.advance(Duration.ofSeconds(15));
        assertEquals(40, data.getRemainingCooldown());
        // Locking in is still accepted during the cooldown. Only the battle start is refused, and
        // that refusal also releases the lock-in.
        assertTrue(BattleTowerManager.lockInTeam(player, singles()));
        assertNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
        assertTrue(player.getReceivedMessages().contains("You must wait 40s before starting a new run."));
        assertFalse(data.isPartyLockedIn());

        // A shorter setting counts from the same end of run.
        BattleTowerConfig.get().runCooldownSeconds = 50;
        // 50 minus the same 20 elapsed seconds gives 30.
        assertEquals(30, data.getRemainingCooldown());
        clock.advance(Duration.ofSeconds(30));
        assertEquals(0, data.getRemainingCooldown());
        assertTrue(BattleTowerManager.lockInTeam(player, singles()));
        fightAndFinish(player, true);
        assertEquals(2, data.getCurrentFloor());
    }

    @Test
    void aSecondBattleStartWithinThreeSecondsIsRefused() {
        ServerPlayer player = TestHost.join(server, "RunDee", "Pikachu");
        assertTrue(BattleTowerManager.lockInTeam(player, singles()));
        assertNotNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
        TestHost.finishBattle(player, true);

        clock.advance(Duration.ofMillis(2_999));
        // The previous battle started and finished at the same clock instant. One millisecond
        // short of three seconds after it is refused, and at exactly three seconds the start goes
        // through.
        assertNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
        assertTrue(player.getReceivedMessages().contains("Please wait a moment before starting another battle."));
        clock.advance(Duration.ofMillis(1));
        assertNotNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
    }

    @Test
    void theBalanceNeverGoesBelowZero() {
        // A bare data object with no server involvement is enough for the balance and cooldown
        // rules.
        PlayerTowerData data = new PlayerTowerData(UUID.randomUUID());
        data.addBP(20);
        data.addBP(-50);
        // 20 minus 50 is clamped to 0 instead of going negative.
        assertEquals(0, data.getBpBalance());
    }

    @Test
    void noCooldownWhenTheSettingIsZeroOrNoRunHasEnded() {
        PlayerTowerData data = new PlayerTowerData(UUID.randomUUID());
        // A player who has never ended a run has no cooldown.
        assertEquals(0, data.getRemainingCooldown());
        data.lockInTeam(new TeamSnapshot(), singles());
        data.startRun();
        data.onLoss();
        // The clock has not moved since the loss, so the full 60-second default remains.
        assertEquals(60, data.getRemainingCooldown());
        BattleTowerConfig.get().runCooldownSeconds = 0;
        assertEquals(0, data.getRemainingCooldown());
    }
}
