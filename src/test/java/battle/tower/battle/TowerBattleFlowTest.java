/*
 * Drives whole tower floors on a running server. Players join with a party, lock it in, and start
 * a floor either through the client network messages or by calling BattleTowerManager directly.
 * The resulting Cobblemon battle is read back through TestHost to see each side's actors and
 * active species. The battle is then finished as a win to check the floor advance, the messages
 * and the cleanup. With no arenas configured, the trainer is placed at the terminal the request
 * came from.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.data.BattleSettings;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.network.BattleTowerNetwork;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.actor.TrainerBattleActor;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tower floors as players start them at a terminal with no arenas configured, each battle as
 * Cobblemon registers it.
 */
class TowerBattleFlowTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;

    @BeforeEach
    void startServer() {
        server = TestHost.startServer(serverDir);
    }

    @Test
    void aSoloFloorStartedFromTheScreenIsFoughtAtTheTerminalAndWon() {
        ServerPlayer player = TestHost.join(server, "FlowAda", "Pikachu", "Snorlax");
        // Connects the client side, so the send calls below reach the server as this player; they
        // are queued and handled only when runPendingTasks runs.
        PacketDistributor.connectClient(player);
        BattleTowerNetwork.sendLockInTeam("LEVEL_50", false, "SINGLES", "NORMAL", 2);
        BattleTowerNetwork.sendStartBattleRequest(1, new BlockPos(4, 64, 9));
        server.runPendingTasks();

        PokemonBattle battle = TestHost.battleOf(player);
        // In singles only the first party member goes out, against a single trainer actor with one
        // active Pokémon.
        assertEquals(List.of("Pikachu"), TestHost.activeSpecies(battle.getSide1()));
        TrainerBattleActor trainer = assertInstanceOf(TrainerBattleActor.class, battle.getSide2().getActors()[0]);
        assertEquals(1, TestHost.activeSpecies(battle.getSide2()).size());
        BattleTowerTrainerEntity trainerEntity = StreamSupport.stream(player.serverLevel().getAllEntities().spliterator(), false)
                .filter(BattleTowerTrainerEntity.class::isInstance).map(BattleTowerTrainerEntity.class::cast).findFirst().orElseThrow();
        // The trainer stands at the centre of the terminal block: block (4, 64, 9) plus 0.5 on x
        // and z.
        assertEquals(new Vec3(4.5, 64, 9.5), trainerEntity.position());
        // The spawned entity and the battle's trainer actor carry the same trainer name.
        assertEquals(trainer.getTrainerName(), trainerEntity.getTrainerName());
        assertTrue(player.getReceivedMessages().contains("Floor 1: the battle begins!"));

        TestHost.finishBattle(player, true);

        assertEquals(2, TestHost.floorOf(player));
        List<String> messages = player.getReceivedMessages();
        // The last two messages report the win and then the new floor and streak.
        assertEquals(List.of("Victory!", "Next floor: 2 | Streak: 1"), messages.subList(messages.size() - 2, messages.size()));
        assertEquals(new BattleTowerNetwork.SyncDataPayload(2, 2, 1, 0), TestHost.lastPayload(player, BattleTowerNetwork.SyncDataPayload.class));
        // Winning also removes the spawned trainer and ends the player's session.
        assertTrue(trainerEntity.isRemoved());
        assertFalse(BattleTowerManager.hasActiveSession(player.getUUID()));
    }

    @Test
    void aDoublesFloorPutsTwoPokemonOutOnEachSide() {
        ServerPlayer player = TestHost.join(server, "FlowBo", "Pikachu", "Snorlax", "Eevee");
        assertTrue(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("LEVEL_50", false, "DOUBLES", "NORMAL", 2)));
        assertNotNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));

        PokemonBattle battle = TestHost.battleOf(player);
        // Doubles sends out the first two party members, against one trainer actor with two active
        // Pokémon.
        assertEquals(List.of("Pikachu", "Snorlax"), TestHost.activeSpecies(battle.getSide1()));
        assertEquals(1, battle.getSide2().getActors().length);
        assertEquals(2, TestHost.activeSpecies(battle.getSide2()).size());
    }

    @Test
    void coopPlayersAreMatchedIntoOneBattleAgainstATrainerPairAndClimbTogether() {
        ServerPlayer ann = TestHost.join(server, "FlowAnn", "Pikachu", "Snorlax");
        ServerPlayer cal = TestHost.join(server, "FlowCal", "Eevee", "Garchomp");
        BattleSettings coop = BattleSettings.fromStrings("LEVEL_50", false, "COOP_DOUBLES", "NORMAL", 2);
        assertTrue(BattleTowerManager.lockInTeam(ann, coop));
        assertTrue(BattleTowerManager.lockInTeam(cal, coop));

        // The first co-op player has no partner yet, so startBattle returns null and no battle
        // exists. The second player's start completes the pair and creates the one shared battle.
        assertNull(BattleTowerManager.startBattle(ann, new BlockPos(1, 64, 1)));
        assertNull(TestHost.battleOf(ann));
        assertNotNull(BattleTowerManager.startBattle(cal, new BlockPos(8, 64, 8)));

        PokemonBattle battle = TestHost.battleOf(cal);
        assertSame(battle, TestHost.battleOf(ann));
        // The player whose start completed the pair is the first actor on side 1, and each player
        // sends out their first party member.
        assertEquals(List.of(cal.getUUID(), ann.getUUID()), Arrays.stream(battle.getSide1().getActors()).map(BattleActor::getUuid).toList());
        assertEquals(List.of("Eevee", "Pikachu"), TestHost.activeSpecies(battle.getSide1()));
        BattleActor[] trainers = battle.getSide2().getActors();
        // The trainer side has two actors, and the second is named after the first with a partner
        // suffix.
        assertEquals(((TrainerBattleActor) trainers[0]).getTrainerName() + " (Partner)", ((TrainerBattleActor) trainers[1]).getTrainerName());
        assertEquals(2, TestHost.activeSpecies(battle.getSide2()).size());
        assertTrue(ann.getReceivedMessages().containsAll(List.of("Co-op floor 1: the battle begins!", "Your partner: FlowCal")));
        assertTrue(cal.getReceivedMessages().containsAll(List.of("Co-op floor 1: the battle begins!", "Your partner: FlowAnn")));

        // Finishing the battle through either player moves both of them to floor 2.
        TestHost.finishBattle(ann, true);

        assertEquals(2, TestHost.floorOf(ann));
        assertEquals(2, TestHost.floorOf(cal));
    }
}
