/*
 * Keeps an in-memory map from each player's UUID to the floor and mode shown in the active-players
 * list. Entries are put with updateSession and dropped with removeSession. The map lives only in
 * this class's memory, so it starts empty with every new instance of the program.
 */
package battle.tower.data;

import battle.tower.network.BattleTowerNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Players in a tower run right now, with their floor and battle mode, for the active-players list.
 */
public final class ActivePlayerTracker {
    /**
     * A concurrent map lets different threads read and update it without locking. It holds one
     * entry per player, replaced on each update.
     */
    private static final Map<UUID, BattleTowerNetwork.ActivePlayerData> SESSIONS = new ConcurrentHashMap<>();

    private ActivePlayerTracker() {
    }

    public static void updateSession(UUID playerId, String playerName, int floor, String battleMode) {
        SESSIONS.put(playerId, new BattleTowerNetwork.ActivePlayerData(playerName, floor, battleMode));
    }

    public static void removeSession(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    /**
     * Highest floor first, then by name.
     */
    public static List<BattleTowerNetwork.ActivePlayerData> getActivePlayers() {
        // Copies the values first, so sorting leaves the map untouched and the caller owns the
        // returned list.
        List<BattleTowerNetwork.ActivePlayerData> players = new ArrayList<>(SESSIONS.values());
        players.sort(Comparator.comparingInt(BattleTowerNetwork.ActivePlayerData::floor).reversed()
                .thenComparing(BattleTowerNetwork.ActivePlayerData::playerName));
        return players;
    }
}
