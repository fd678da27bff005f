/*
 * Checks the task system against a started host server. One test covers completing and claiming a
 * task: the lock-in is called directly on BattleTowerManager, but the claim travels over the
 * in-JVM transport and needs the server's pending tasks run. The other tests cover how
 * BattleTowerTaskRegistry rereads tasks.json from the server's config directory, for both a mixed
 * valid and invalid file and an unparseable one.
 */
package battle.tower.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.battle.BattleTowerManager;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleTowerTaskTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;
    Path tasksFile;

    @BeforeEach
    void startServer() {
        server = TestHost.startServer(serverDir);
        // The registry reads this file on reload, so tests write it before calling
        // reloadFromServer.
        tasksFile = serverDir.resolve("config/cobblemon_battle_tower/tasks.json");
    }

    @Test
    void aLockInCompletesTheTaskAndItsRewardIsClaimedOnce() {
        ServerPlayer player = TestHost.join(server, "TaskTia", "Pikachu");
        // Returns true only when the lock-in is accepted; completion of first_lock_in happens
        // inside this call.
        assertTrue(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("LEVEL_50", false, "SINGLES", "NORMAL", 2)));
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        assertTrue(data.getTaskProgress().get("first_lock_in").canClaimReward());

        // Connected only now, because just the claim has to go through the network.
        PacketDistributor.connectClient(player);
        BattleTowerNetwork.sendClaimTaskReward("first_lock_in");
        // Two claims in one batch. A balance of 5 and the claimed flag show the reward was paid
        // once and the second claim added nothing.
        BattleTowerNetwork.sendClaimTaskReward("first_lock_in");
        server.runPendingTasks();

        assertEquals(5, data.getBpBalance());
        assertTrue(data.getTaskProgress().get("first_lock_in").isRewardClaimed());
    }

    @Test
    void aReloadRereadsTheFileAndSkipsInvalidTasks() throws Exception {
        // One entry is valid but has amount 0. Two more are dropped: a second "wins" and one with
        // no id. "odd" is rejected as invalid. "runs" has no title or battlePoints.
        Files.writeString(tasksFile, """
                {"tasks": [
                  {"id": "wins", "title": "Wins", "trigger": {"type": "WIN_BATTLE", "amount": 0},
                   "reward": {"battlePoints": 3, "items": [{"itemId": "minecraft:diamond", "count": 2}]}},
                  {"id": "wins", "trigger": {"type": "START_RUN"}},
                  {"id": "odd", "trigger": {"type": "CATCH_POKEMON"}},
                  {"title": "no id", "trigger": {"type": "START_RUN"}},
                  {"id": "runs", "trigger": {"type": "START_RUN", "target": "DOUBLES", "amount": 2}}
                ]}""");
        BattleTowerTaskRegistry.reloadFromServer(server);

        List<BattleTowerTaskDefinition> tasks = BattleTowerTaskRegistry.getTasks();
        assertEquals(List.of("wins", "runs"), tasks.stream().map(BattleTowerTaskDefinition::getId).toList());
        // An amount of 0 is raised to 1.
        assertEquals(1, tasks.get(0).getTrigger().getAmount());
        assertEquals("minecraft:diamond", tasks.get(0).getReward().getItemRewards().get(0).getItemId());
        // A missing title falls back to the id.
        assertEquals("runs", tasks.get(1).getTitle());
        assertFalse(tasks.get(1).getReward().hasBattlePoints());
    }

    @Test
    void anUnreadableFileKeepsTheTasksLoadedBefore() throws Exception {
        int before = BattleTowerTaskRegistry.getTasks().size();
        // Truncated JSON cannot be parsed; the reload keeps the list it had, checked here by size
        // only.
        Files.writeString(tasksFile, "{\"tasks\": [");
        BattleTowerTaskRegistry.reloadFromServer(server);
        assertEquals(before, BattleTowerTaskRegistry.getTasks().size());
    }
}
