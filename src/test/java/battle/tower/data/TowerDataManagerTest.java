/*
 * Checks that player tower data survives a stop and a fresh start of the test server in the same
 * directory. Values set through the live objects before stopping are read back into new objects
 * after the restart: BP, run progress, battle settings, task progress and the locked-in team
 * snapshot. Player files sit in the world's cobblemon_battle_tower/players folder, one per player
 * id. Loading skips files that cannot be parsed or whose name is not a player id, and leaves them
 * untouched on disk.
 */
package battle.tower.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.battle.BattleTowerManager;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TowerDataManagerTest {
    @TempDir
    Path serverDir;

    @Test
    void aRunInProgressSurvivesAServerRestart() {
        MinecraftServer server = TestHost.startServer(serverDir);
        ServerPlayer player = TestHost.join(server, "SaveEve", "Pikachu", "Snorlax");
        Pokemon pikachu = Cobblemon.INSTANCE.getStorage().getParty(player).get(0);
        // A held item on the first party member shows whether the snapshot stores each Pokemon's
        // item and not just its species.
        pikachu.swapHeldItem(new ItemStack(Items.DIAMOND), false, false);
        PlayerTowerData before = TowerDataManager.getPlayerData(player.getUUID());
        before.addBP(7);
        assertTrue(BattleTowerManager.lockInTeam(player, BattleSettings.fromStrings("OPEN", true, "DOUBLES", "NORMAL", 2)));
        before.startRun();
        // One win moves the run from floor 1 to floor 2 with a streak of 1, the values checked
        // after the restart.
        before.onWin();
        TestHost.stopServer(server);

        MinecraftServer restarted = TestHost.startServer(serverDir);
        PlayerTowerData after = TowerDataManager.getPlayerData(player.getUUID());
        // A new instance shows the values came back through the saved data and were not the object
        // kept from before the restart.
        assertNotSame(before, after);
        assertEquals("SaveEve", after.getPlayerName());
        assertEquals(7, after.getBpBalance());
        assertTrue(after.isRunActive());
        assertTrue(after.isPartyLockedIn());
        assertEquals(2, after.getCurrentFloor());
        assertEquals(1, after.getCurrentStreak());
        assertEquals(BattleSettings.BattleMode.DOUBLES, after.getBattleSettings().getBattleMode());
        assertEquals(BattleSettings.LevelMode.OPEN, after.getBattleSettings().getLevelMode());
        assertTrue(after.getBattleSettings().isAllowLegendaries());
        // Locking in the team completed the first_lock_in task, and that completion is restored as
        // well.
        assertTrue(after.getTaskProgress().get("first_lock_in").isCompleted());
        List<Pokemon> team = after.getTeamSnapshot().getOriginalTeam();
        assertEquals(pikachu.getUuid(), team.get(0).getUuid());
        assertEquals(Items.DIAMOND, team.get(0).heldItem().getItem());
        assertEquals("Snorlax", team.get(1).getSpecies().getName());

        // The restored snapshot still matches the party, so the run goes on.
        ServerPlayer back = restarted.addPlayer("SaveEve");
        // The login event is posted by hand on the restarted server before asking for a battle.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(back));
        assertNotNull(BattleTowerManager.startBattle(back, BlockPos.ZERO));
    }

    @Test
    void unreadableAndForeignFilesAreSkippedAndTheRestLoad() throws Exception {
        MinecraftServer server = TestHost.startServer(serverDir);
        UUID kept = UUID.randomUUID();
        TowerDataManager.getPlayerData(kept).addBP(3);
        TowerDataManager.saveAll();
        // Player files are named by player id with a .json ending, so the broken file below looks
        // like a real player's file.
        Path players = server.getWorldPath(LevelResource.ROOT).resolve("cobblemon_battle_tower/players");
        UUID broken = UUID.randomUUID();
        // Cut-off JSON under a valid player-id file name.
        Files.writeString(players.resolve(broken + ".json"), "{\"bpBalance\": ");
        // A file whose name is not a player id.
        Files.writeString(players.resolve("notes.json"), "{}");
        TestHost.stopServer(server);

        TestHost.startServer(serverDir);
        assertEquals(3, TowerDataManager.getPlayerData(kept).getBpBalance());
        // Only the kept player loads; neither extra file adds an entry.
        assertEquals(1, TowerDataManager.getAllPlayerData().size());
        // The unreadable file is left exactly as written, neither deleted nor rewritten.
        assertEquals("{\"bpBalance\": ", Files.readString(players.resolve(broken + ".json")));
    }
}
