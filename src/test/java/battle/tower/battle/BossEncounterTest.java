/*
 * Runs boss floors end to end through BattleTowerManager. Each test starts a fresh server with
 * Mega Showdown marked as loaded, locks in teams and starts battles, then reports the boss's
 * health through TestHost. The first test has two players wear down one boss pool across separate
 * battles and checks that its fall clears the floor for both. The second test brings a solo run to
 * floor 10, wins Giratina's first phase and ticks the server until the second phase starts. It
 * then loses that phase to check the run's final BP.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boss floors as BattleTowerManager starts them with Mega Showdown loaded; the boss's health in
 * each battle is reported as Cobblemon's engine and PokemonMixin would.
 */
class BossEncounterTest {
    @TempDir
    Path serverDir;
    /**
     * Started fresh for each test in a new temp folder, so no config or player data carries over
     * between tests.
     */
    MinecraftServer server;

    @BeforeEach
    void startServer() {
        // Marked as loaded before the server starts, so the starting event and everything after it
        // see the mod as present.
        ModList.get().setLoaded("mega_showdown", true);
        server = TestHost.startServer(serverDir);
    }

    @AfterEach
    void unloadMegaShowdown() {
        // Reset after each test because ModList.get() is shared across the JVM; other test classes
        // would otherwise see the mod as loaded.
        ModList.get().setLoaded("mega_showdown", false);
    }

    /**
     * Gives every player in a test the same boss settings through BattleSettings.fromStrings; only
     * the player count varies.
     */
    private static BattleSettings boss(int players) {
        return BattleSettings.fromStrings("LEVEL_50", false, "BOSS", "NORMAL", players);
    }

    private static Pokemon bossIn(PokemonBattle battle) {
        // The boss is the Pokémon in side 2's first active slot, so its max health is the one that
        // battle uses.
        return battle.getSide2().getActivePokemon().getFirst().getBattlePokemon().getEffectedPokemon();
    }

    @Test
    void aPairsTwoBattlesWearDownOneSharedPoolWhoseFallClearsTheFloorForBoth() {
        ServerPlayer ann = TestHost.join(server, "BossAnn", "Pikachu", "Snorlax", "Eevee");
        ServerPlayer bo = TestHost.join(server, "BossBo", "Garchomp", "Lucario", "Gengar");
        assertTrue(BattleTowerManager.lockInTeam(ann, boss(2)));
        assertTrue(BattleTowerManager.lockInTeam(bo, boss(2)));
        // The first of the pair to start gets null and waits. The second call returns non-null,
        // and after it both players are in battles.
        assertNull(BattleTowerManager.startBattle(ann, new BlockPos(1, 64, 1)));
        assertNotNull(BattleTowerManager.startBattle(bo, new BlockPos(8, 64, 8)));

        PokemonBattle annBattle = TestHost.battleOf(ann);
        PokemonBattle boBattle = TestHost.battleOf(bo);
        // Each player has a separate battle with its own side 2, yet both battle ids lead to one
        // BossInstance.
        assertNotSame(annBattle, boBattle);
        assertEquals(List.of("Pikachu"), TestHost.activeSpecies(annBattle.getSide1()));
        assertEquals(List.of("Garchomp"), TestHost.activeSpecies(boBattle.getSide1()));
        assertEquals(List.of("Snorlax"), TestHost.activeSpecies(boBattle.getSide2()));
        BossInstance boss = BossInstance.getForBattle(annBattle.getBattleId());
        assertSame(boss, BossInstance.getForBattle(boBattle.getBattleId()));
        int bossHp = bossIn(annBattle).getMaxHealth();
        // For a pair the pool is three boss healths; a Snorlax with 200 max health gives 600.
        assertEquals(3f * bossHp, boss.getMaxHealth());
        assertTrue(bo.getReceivedMessages().contains("A Snorlax appears! Defeat it together!"));

        // Ann knocks her Snorlax out: Bo's battle shows the shared pool at two thirds.
        TestHost.bossHealth(annBattle, 0);
        // The last packet sent to Bo's actor shows the shared pool as a fraction, not Bo's own
        // Snorlax: 2 of 3 boss healths are left.
        BattleHealthChangePacket shown = (BattleHealthChangePacket) boBattle.getSide1().getActors()[0].getSentPackets().getLast();
        assertEquals(2f / 3f, shown.getNewHealth(), 0.001f);

        // In Bo's battle the boss goes down, is back at full (a rise counts nothing), and goes down again.
        TestHost.bossHealth(boBattle, 0);
        TestHost.bossHealth(boBattle, bossHp);
        TestHost.bossHealth(boBattle, 0);

        // Three falls use up 3 × bossHp: one by Ann and two by Bo, with the rise between them
        // adding nothing.
        assertTrue(boss.isFinished());
        for (ServerPlayer player : List.of(ann, bo)) {
            assertNull(TestHost.battleOf(player));
            // Both players move from floor 1 to floor 2, even though only Bo's battle saw the last
            // blow.
            assertEquals(2, TestHost.floorOf(player));
            assertTrue(player.getReceivedMessages().containsAll(List.of("The Snorlax has been defeated! Great work!", "Victory!")));
        }
    }

    @Test
    void winningPhaseOneOnTheTwoPhaseFloorBringsTheSameGiratinaBackInItsOriginForme() throws InterruptedException {
        // A full team of six, with Pikachu first, so Pikachu leads each battle.
        ServerPlayer player = TestHost.join(server, "BossGil", "Pikachu", "Snorlax", "Eevee", "Garchomp", "Lucario", "Gengar");
        assertTrue(BattleTowerManager.lockInTeam(player, boss(1)));
        // Progress is written straight into the player data instead of playing through nine boss
        // floors.
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        // Nine boss floors cleared: the run stands on floor 10, Giratina's.
        data.startRun();
        for (int cleared = 0; cleared < 9; cleared++) {
            // Each win moves the run up one floor, so 1 + 9 = 10.
            data.onWin();
        }
        assertNotNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
        PokemonBattle phase1 = TestHost.battleOf(player);
        assertEquals(List.of("Giratina"), TestHost.activeSpecies(phase1.getSide2()));
        // The phase-one music payload is already sent when the battle starts.
        assertTrue(player.getReceivedPayloads().contains(new BattleTowerNetwork.BossPhaseMusicPayload("minecraft:music.end")));
        BossInstance phase1Boss = BossInstance.getForBattle(phase1.getBattleId());
        int bossHp = bossIn(phase1).getMaxHealth();

        // The pool is four times the boss's health.
        for (int knockOut = 0; knockOut < 4; knockOut++) {
            // Health is set back to full before each drop, since only a fall counts; four falls of
            // bossHp empty a pool of 4 × bossHp.
            TestHost.bossHealth(phase1, bossHp);
            TestHost.bossHealth(phase1, 0);
        }

        // Phase one's end is checked before any waiting: its battle is gone, and the tear message,
        // the phase-two payload and the new music have all been sent.
        assertTrue(phase1Boss.isFinished());
        assertNull(TestHost.battleOf(player));
        assertTrue(player.getReceivedMessages().contains("★ The Distortion World tears open ★"));
        assertTrue(player.getReceivedPayloads().contains(new BattleTowerNetwork.GiratinaPhase2Payload()));
        assertTrue(player.getReceivedPayloads().contains(new BattleTowerNetwork.BossPhaseMusicPayload("minecraft:music.dragon")));

        // Phase 2 starts after the floor's transition delay (4 s), on the server thread.
        long deadline = System.currentTimeMillis() + 10_000;
        // Ticks the server so its scheduled work runs, sleeping briefly so the 4 s delay passes in
        // real time. After 10 s the loop gives up, and the assertNotNull below then fails.
        while (TestHost.battleOf(player) == null && System.currentTimeMillis() < deadline) {
            server.tick();
            Thread.sleep(20);
        }
        PokemonBattle phase2 = TestHost.battleOf(player);
        assertNotNull(phase2);
        assertEquals(List.of("Pikachu"), TestHost.activeSpecies(phase2.getSide1()));
        // The same boss actor UUID in both battles shows the phase-one boss returning rather than
        // a new one.
        assertEquals(phase1.getSide2().getActors()[0].getUuid(), phase2.getSide2().getActors()[0].getUuid());
        assertTrue(bossIn(phase2).getAspects().contains("origin"));
        BossInstance phase2Boss = BossInstance.getForBattle(phase2.getBattleId());
        // The same entity object backs phase two and has not been removed from the world.
        assertSame(phase1Boss.getBossEntity(), phase2Boss.getBossEntity());
        assertFalse(phase2Boss.getBossEntity().isRemoved());
        // Phase two starts with a full pool.
        assertEquals(phase2Boss.getMaxHealth(), phase2Boss.getCurrentHealth());
        assertTrue(player.getReceivedMessages().contains("Giratina returns in its Origin Forme! Defeat it together!"));
        // Still on floor 10: winning phase one does not move the run up a floor.
        assertEquals(10, TestHost.floorOf(player));
        // The changed Giratina is the phase-2 boss: beating it would not start phase 2 again.
        assertFalse(BossBattleTeams.shouldTransitionToPhase2(10, phase2Boss.getBossEntity().getPokemon()));

        // Losing phase 2 ends the run: nine boss floors pay 10 BP each plus the 3- and 5-floor bonuses.
        TestHost.finishBattle(player, false);
        // Nine floors at 10 BP give 90, and the bonuses of 15 and 30 bring the total to 135.
        assertEquals(9 * 10 + 15 + 30, data.getBpBalance());
        assertFalse(data.isRunActive());
    }
}
