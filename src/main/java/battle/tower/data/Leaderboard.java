/*
 * Ranks every stored player of one battle mode twice, once by the mode's highest floor and once by
 * its best streak. Both rankings go through the same rank method with different field accessors.
 * Each ranking yields the first ten entries and the viewer's own entry, which exists even when the
 * viewer is outside the ten or has no record. Both rankings go into one payload for the client.
 */
package battle.tower.data;

import battle.tower.network.BattleTowerNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Builds the leaderboard of one battle mode from the stored player data: highest floor and best
 * streak. Equal values share a rank (1, 1, 3); ties are listed by name.
 */
public final class Leaderboard {
    static final int TOP_ENTRIES = 10;

    private Leaderboard() {
    }

    public static BattleTowerNetwork.SyncLeaderboardPayload build(String battleMode, UUID viewerId) {
        // Mode records are keyed by enum constant name, so the client's string is trimmed and
        // upper-cased to match: "singles" looks up SINGLES. A null mode becomes empty and finds no
        // records.
        String mode = battleMode == null ? "" : battleMode.trim().toUpperCase(Locale.ROOT);
        Collection<PlayerTowerData> players = TowerDataManager.getAllPlayerData();

        Board floors = rank(players, mode, viewerId, record -> record.highestFloor, record -> record.highestFloorLegendaries);
        Board streaks = rank(players, mode, viewerId, record -> record.bestStreak, record -> record.bestStreakLegendaries);
        return new BattleTowerNetwork.SyncLeaderboardPayload(mode, floors.top, streaks.top, floors.viewer, streaks.viewer);
    }

    private record Board(List<BattleTowerNetwork.LeaderboardEntryData> top,
            BattleTowerNetwork.LeaderboardEntryData viewer) {
    }

    private static Board rank(Collection<PlayerTowerData> players, String mode, UUID viewerId,
            ToIntFunction<PlayerTowerData.ModeRecord> value, Predicate<PlayerTowerData.ModeRecord> legendaries) {
        List<PlayerTowerData> ranked = new ArrayList<>();
        for (PlayerTowerData data : players) {
            PlayerTowerData.ModeRecord record = data.getModeRecord(mode);
            // Players with no record in the mode, or with a value of 0, are left off the board
            // entirely.
            if (record != null && value.applyAsInt(record) > 0) {
                ranked.add(data);
            }
        }
        // Higher values come first; equal values fall back to name order, ignoring case.
        ranked.sort(Comparator
                .comparingInt((PlayerTowerData data) -> value.applyAsInt(data.getModeRecord(mode))).reversed()
                .thenComparing(Leaderboard::displayName, String.CASE_INSENSITIVE_ORDER));

        List<BattleTowerNetwork.LeaderboardEntryData> top = new ArrayList<>();
        BattleTowerNetwork.LeaderboardEntryData viewer = null;
        int rank = 0;
        // Starts below every possible value, so the first player always gets rank 1.
        int previousValue = Integer.MIN_VALUE;
        for (int i = 0; i < ranked.size(); i++) {
            PlayerTowerData data = ranked.get(i);
            PlayerTowerData.ModeRecord record = data.getModeRecord(mode);
            int playerValue = value.applyAsInt(record);
            // The rank changes only when the value changes, so it takes the position of the first
            // player with that value: values 40, 40, 35 give ranks 1, 1, 3.
            if (playerValue != previousValue) {
                rank = i + 1;
                previousValue = playerValue;
            }
            boolean isViewer = data.getPlayerUUID().equals(viewerId);
            BattleTowerNetwork.LeaderboardEntryData entry = new BattleTowerNetwork.LeaderboardEntryData(
                    displayName(data), playerValue, rank, isViewer, legendaries.test(record));
            // The loop still walks the whole list after the top ten, so a viewer further down gets
            // their real rank.
            if (i < TOP_ENTRIES) {
                top.add(entry);
            }
            if (isViewer) {
                viewer = entry;
            }
        }
        if (viewer == null) {
            // Unranked: rank 0 and value 0.
            PlayerTowerData viewerData = players.stream()
                    .filter(data -> data.getPlayerUUID().equals(viewerId)).findFirst().orElse(null);
            viewer = new BattleTowerNetwork.LeaderboardEntryData(
                    viewerData == null ? "" : displayName(viewerData), 0, 0, true, false);
        }
        return new Board(top, viewer);
    }

    /**
     * Falls back to the UUID string when no name was stored.
     */
    private static String displayName(PlayerTowerData data) {
        return data.getPlayerName() != null ? data.getPlayerName() : data.getPlayerUUID().toString();
    }
}
