/*
 * Checks the hooks the mod's NeoForge start installs on a test server. These cover the registered
 * tower block, the trainer attributes and client renderers, and the /bt and /bp commands. They
 * also cover login handling, the end of tower and boss battles, logout, server ticks and entity
 * drops. Each test acts as the host would, by using a block, typing a command, posting an event or
 * ending a battle. It then reads the effect through the mod's data classes or the messages and
 * payloads the player received. Commands reply with fixed English strings, which the tests compare
 * in full.
 */
package battle.tower.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.BattleTower;
import battle.tower.BattleTowerBlocks;
import battle.tower.BattleTowerEntities;
import battle.tower.TestHost;
import battle.tower.battle.BattleTowerManager;
import battle.tower.battle.BossInstance;
import battle.tower.client.BattleTowerClient;
import battle.tower.config.BPRewardsConfig;
import battle.tower.config.BattleTowerConfig;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.tasks.BattleTowerTaskHandler;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod as its NeoForge start joins it to the host: registrations, commands, logins, battle ends,
 * ticks, drops.
 */
class BattleTowerStartTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;

    @BeforeEach
    void startServer() {
        server = TestHost.startServer(serverDir);
    }

    @Test
    void theRegisteredTowerBlockOpensTheScreenForThePlayerWhoUsesIt() {
        ServerPlayer player = TestHost.join(server, "BlockBo");
        BlockPos pos = new BlockPos(3, 64, 7);
        BlockState state = BattleTowerBlocks.HOLO_BATTLE_TOWER_BLOCK.get().defaultBlockState();

        // Uses the block with an empty hand at pos; the screen payload carries that same position
        // back to the client.
        state.useWithoutItem(server.overworld(), player, new BlockHitResult(new Vec3(3.5, 64.5, 7.5), Direction.UP, pos, false));

        BattleTowerNetwork.OpenScreenPayload opened = assertInstanceOf(BattleTowerNetwork.OpenScreenPayload.class,
                player.getReceivedPayloads().getLast());
        assertEquals(pos, opened.blockPos());
    }

    @Test
    void theStartRegistersTheTrainerWithItsAttributesAndOnTheClientTheTowerRendererAndModel() {
        assertTrue(TestHost.attributes().getAttributes().containsKey(BattleTowerEntities.BATTLE_TOWER_TRAINER.get()));
        assertTrue(TestHost.renderers().getBlockEntityRenderers().containsKey(BattleTowerBlocks.HOLO_BATTLE_TOWER_BLOCK_ENTITY.get()));
        // The trainer entity needs its attributes registered, and the client side needs both the
        // block entity renderer and the standalone tower model.
        assertTrue(TestHost.models().getModels().contains(ModelResourceLocation.standalone(BattleTowerClient.TOWER_MODEL_LOCATION)));
    }

    @Test
    void opCommandsChangeWhatTheyNameAndReplyInEnglish() throws Exception {
        ServerPlayer player = TestHost.join(server, "CmdCam", "Pikachu");
        // Level 2 is the operator level used here; the next test shows that a player at the
        // default level changes nothing.
        player.setPermissionLevel(2);
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        TestHost.type(player, "/bt give 5");
        assertEquals(5, data.getBpBalance());
        assertEquals("You received 5 BP. Balance: 5 BP.", player.getReceivedMessages().getLast());

        // The file is written straight into the config folder, and its values only take effect
        // after the reload command.
        Files.writeString(BattleTowerConfig.getConfigDir(server).resolve("bp_rewards.json"),
                "{\"bpPerFloor\": 5, \"milestoneBonuses\": {\"3\": 100}}");
        TestHost.type(player, "/bp reload");
        assertEquals("Battle Tower configs reloaded.", player.getReceivedMessages().getLast());
        assertEquals(5, BPRewardsConfig.get().bpPerFloor);
        // Milestone keys are strings in the JSON and come back as integer keys, so floor 3 maps to
        // a bonus of 100.
        assertEquals(Map.of(3, 100), BPRewardsConfig.get().milestoneBonuses);

        TestHost.type(player, "/bt tasks reset");
        assertEquals("No completed tasks to reset.", player.getReceivedMessages().getLast());
        // Locking in completes first_lock_in, and claiming its reward gives the reset something to
        // clear.
        assertTrue(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("LEVEL_50", false, "SINGLES", "NORMAL", 2)));
        assertTrue(BattleTowerTaskHandler.claimReward(player, "first_lock_in"));
        TestHost.type(player, "/bt tasks reset");
        List<String> messages = player.getReceivedMessages();
        // The command's confirmation comes second to last, because the reset also sends the
        // affected player their own notice, and here that player is the same op.
        assertEquals("1 completed Battle Tower task(s) were reset.", messages.get(messages.size() - 2));
        assertEquals("Your completed tasks were reset.", messages.getLast());
        // After the reset, first_lock_in no longer counts its reward as claimed.
        assertFalse(data.getTaskProgress().get("first_lock_in").isRewardClaimed());
    }

    @Test
    void playersBelowOpLevelCannotGiveThemselvesBP() {
        ServerPlayer player = TestHost.join(server, "CmdDee");
        TestHost.type(player, "/bt give 5");
        // Neither command adds BP for a player at the default permission level.
        TestHost.type(player, "/bp 5");
        assertEquals(0, TowerDataManager.getPlayerData(player.getUUID()).getBpBalance());
    }

    @Test
    void aLoginStoresThePlayersNameAndSendsThemTheirData() {
        ServerPlayer player = TestHost.join(server, "LogEli");
        assertEquals("LogEli", TowerDataManager.getPlayerData(player.getUUID()).getPlayerName());
        assertNotNull(TestHost.lastPayload(player, BattleTowerNetwork.SyncDataPayload.class));
        assertNotNull(TestHost.lastPayload(player, BattleTowerNetwork.SyncActivePlayersPayload.class));
    }

    @Test
    void fleeingATowerBattleEndsTheRunAsALoss() {
        ServerPlayer player = TestHost.join(server, "FleeFay", "Pikachu", "Snorlax");
        assertTrue(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("LEVEL_50", false, "SINGLES", "NORMAL", 2)));
        assertNotNull(BattleTowerManager.startBattle(player, BlockPos.ZERO));
        PokemonBattle battle = TestHost.battleOf(player);

        // Side 1 holds the player's actor. Fleeing with it ends the battle, and the mod counts
        // that end as a lost run.
        battle.flee((PlayerBattleActor) battle.getSide1().getActors()[0]);

        assertFalse(TowerDataManager.getPlayerData(player.getUUID()).isRunActive());
        assertFalse(BattleTowerManager.hasActiveSession(player.getUUID()));
        assertTrue(player.getReceivedMessages().contains("Defeat!"));
    }

    @Test
    void aBossBattleEndGoesToItsEncounterWhichEndsWhenEveryPlayerLost() {
        ServerPlayer alex = TestHost.join(server, "BossAlex");
        ServerPlayer blake = TestHost.join(server, "BossBlake");
        // After the constructor, the only calls on this encounter are the two addBattle calls,
        // each under its battle id.
        BossInstance instance = new BossInstance(1, "Snorlax", 300f, 100f, List.of(alex, blake), null);
        PokemonBattle alexBattle = TestHost.bossBattle(alex, PokemonSpecies.INSTANCE.getByName("snorlax").create(50));
        PokemonBattle blakeBattle = TestHost.bossBattle(blake, PokemonSpecies.INSTANCE.getByName("snorlax").create(50));
        instance.addBattle(alexBattle.getBattleId(), alexBattle);
        instance.addBattle(blakeBattle.getBattleId(), blakeBattle);

        // Side 2 is the boss side, so declaring it the winner means Alex lost; with Blake still
        // fighting, the encounter stays open.
        alexBattle.declareWinner(alexBattle.getSide2());
        assertFalse(instance.isFinished());
        assertTrue(alex.getReceivedMessages().contains("You're knocked out. Waiting for your partner to finish the boss..."));

        blakeBattle.declareWinner(blakeBattle.getSide2());
        // Once the last player has lost, the encounter finishes and that player gets the defeat
        // message.
        assertTrue(instance.isFinished());
        assertTrue(blake.getReceivedMessages().contains("The boss was too powerful... better luck next time."));
    }

    @Test
    void aBossEncounterIsForfeitedWhenAPlayerLogsOut() {
        ServerPlayer alex = TestHost.join(server, "QuitAlex");
        ServerPlayer blake = TestHost.join(server, "QuitBlake");
        BossInstance instance = new BossInstance(1, "Snorlax", 300f, 100f, List.of(alex, blake), null);

        // One player logging out forfeits the whole encounter and notifies the remaining partner.
        TestHost.logout(alex);

        assertTrue(instance.isFinished());
        assertTrue(blake.getReceivedMessages().contains("Your partner disconnected. Boss run forfeited."));
    }

    @Test
    void aBossEncounterWithNobodyOnlineEndsOnTheNextServerTick() {
        ServerPlayer alex = TestHost.join(server, "GoneAlex");
        BossInstance instance = new BossInstance(1, "Snorlax", 300f, 100f, List.of(alex), null);
        // Removing the player from the list without a logout event leaves the server tick as the
        // only point that can notice nobody is left.
        server.getPlayerList().remove(alex);

        server.tick();

        assertTrue(instance.isFinished());
    }

    @Test
    void aPokemonMarkedNoDropDropsNothingUntilUnmarked() {
        Pokemon pokemon = PokemonSpecies.INSTANCE.getByName("snorlax").create(50);
        PokemonEntity entity = new PokemonEntity(server.overworld(), pokemon, CobblemonEntities.POKEMON);

        BattleTower.markPokemonNoDrops(pokemon.getUuid());
        // A marked Pokemon's drop event comes back cancelled; after unmarking, the same kind of
        // event is not cancelled.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity)).isCanceled());

        BattleTower.unmarkPokemonNoDrops(pokemon.getUuid());
        assertFalse(NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity)).isCanceled());
    }
}
