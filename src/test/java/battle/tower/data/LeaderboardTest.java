/*
 * Builds leaderboards from finished runs on a started test server and checks their order, ranks
 * and the viewer's own entry. Each helper run locks in an empty snapshot with the given settings,
 * wins a number of times and then loses. A player's best floor is therefore one above their win
 * count, and their best streak equals it. Boards are per battle mode: runs in another mode never
 * appear, and the viewer's rank is reported even when they fall outside the listed top ten.
 * Results are read either from the payload sent back to the viewer or from Leaderboard.build
 * directly.
 */
package battle.tower.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.network.BattleTowerNetwork.LeaderboardEntryData;
import battle.tower.network.BattleTowerNetwork.SyncLeaderboardPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;

    @BeforeEach
    void startServer() {
        server = TestHost.startServer(serverDir);
    }

    /**
     * A finished run of that many wins.
     */
    private static PlayerTowerData climb(UUID playerId, String name, String mode, boolean legendaries, int wins) {
        // Reuses the player's stored record, so climbing twice with one id adds a second run to
        // the same data, as the legendary test needs.
        PlayerTowerData data = TowerDataManager.getPlayerData(playerId);
        data.setPlayerName(name);
        data.lockInTeam(new TeamSnapshot(), BattleSettings.fromStrings("LEVEL_50", legendaries, mode, "NORMAL", 2));
        data.startRun();
        for (int i = 0; i < wins; i++) {
            data.onWin();
        }
        data.onLoss();
        return data;
    }

    private static List<String> names(List<LeaderboardEntryData> entries) {
        return entries.stream().map(LeaderboardEntryData::playerName).toList();
    }

    @Test
    void aPlayerAsksForTheBoardOfAModeAndGetsItsTopPlayersAndTheirOwnRank() {
        ServerPlayer viewer = TestHost.join(server, "BoardVi", "Pikachu");
        climb(UUID.randomUUID(), "Ann", "SINGLES", false, 5);
        climb(UUID.randomUUID(), "Ben", "SINGLES", true, 8);
        climb(viewer.getUUID(), "BoardVi", "SINGLES", false, 3);
        climb(UUID.randomUUID(), "Cat", "DOUBLES", false, 20);

        // The request goes out as the viewer's client and is answered only once the server runs
        // its pending tasks; the answer is then the last payload the viewer received.
        PacketDistributor.connectClient(viewer);
        BattleTowerNetwork.requestLeaderboard("SINGLES");
        server.runPendingTasks();

        SyncLeaderboardPayload board = (SyncLeaderboardPayload) viewer.getReceivedPayloads().getLast();
        assertEquals(List.of("Ben", "Ann", "BoardVi"), names(board.floorEntries()));
        // Ben's 8 wins reach floor 9 at rank 1. The fourth field is false because Ben is not the
        // viewer, and the last is true because his run allowed legendaries.
        assertEquals(new LeaderboardEntryData("Ben", 9, 1, false, true), board.floorEntries().get(0));
        assertEquals(new LeaderboardEntryData("BoardVi", 3, 3, true, false), board.streakEntries().get(2));
        // The viewer's own floor rank: 3 wins put them on floor 4, third behind Ben's 9 and Ann's
        // 6. Cat's 21 in DOUBLES does not count here.
        assertEquals(new LeaderboardEntryData("BoardVi", 4, 3, true, false), board.playerFloorRank());
    }

    @Test
    void equalValuesShareARankAndOnlyTheTopTenAreListed() {
        UUID viewer = UUID.randomUUID();
        for (int i = 0; i < 11; i++) {
            // Pa to Pk win 20 down to 10, so they reach floors 21 down to 11.
            climb(UUID.randomUUID(), "P" + (char) ('a' + i), "SINGLES", false, 20 - i);
        }
        climb(UUID.randomUUID(), "Tie", "SINGLES", false, 19);
        climb(viewer, "Last", "SINGLES", false, 1);

        // The mode is given in lower case and comes back as SINGLES.
        SyncLeaderboardPayload board = Leaderboard.build("singles", viewer);
        assertEquals("SINGLES", board.battleMode());
        List<LeaderboardEntryData> floors = board.floorEntries();
        assertEquals(10, floors.size());
        assertEquals(List.of("Pa", "Pb", "Tie", "Pc"), names(floors.subList(0, 4)));
        // Tie's 19 wins equal Pb's, so both share rank 2, and Pc, next in line, takes rank 4
        // rather than 3.
        assertEquals(List.of(1, 2, 2, 4), floors.subList(0, 4).stream().map(LeaderboardEntryData::rank).toList());
        assertFalse(names(floors).contains("Last"));
        // Last reaches floor 2 with the eleven P players and Tie above, so Last is rank 13 even
        // though only ten entries are listed.
        assertEquals(new LeaderboardEntryData("Last", 2, 13, true, false), board.playerFloorRank());
    }

    @Test
    void aPlayerWithoutAResultInTheModeIsUnranked() {
        UUID viewer = UUID.randomUUID();
        climb(viewer, "Doubler", "DOUBLES", false, 4);
        climb(UUID.randomUUID(), "Lost", "SINGLES", false, 0);

        SyncLeaderboardPayload board = Leaderboard.build("SINGLES", viewer);
        // Lost ended with no wins and Doubler's run was in DOUBLES, so neither enters the singles
        // board.
        assertTrue(board.floorEntries().isEmpty());
        // A player without a result in this mode gets a value of 0 and a rank of 0.
        assertEquals(new LeaderboardEntryData("Doubler", 0, 0, true, false), board.playerStreakRank());
    }

    @Test
    void eachBestKeepsTheLegendarySettingOfTheRunThatSetIt() {
        UUID playerId = UUID.randomUUID();
        climb(playerId, "Lee", "SINGLES", true, 6);
        climb(playerId, "Lee", "SINGLES", false, 3);

        SyncLeaderboardPayload board = Leaderboard.build("SINGLES", playerId);
        // Both bests come from the first run, which allowed legendaries, so the flag stays true
        // even though the later run did not allow them.
        assertEquals(new LeaderboardEntryData("Lee", 7, 1, true, true), board.playerFloorRank());
        assertEquals(new LeaderboardEntryData("Lee", 6, 1, true, true), board.playerStreakRank());
    }
}
