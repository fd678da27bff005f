/*
 * Records, for each player UUID, the set of trainer names already faced, using a concurrent map of
 * concurrent sets so calls from different threads do not conflict. markUsed adds a name, isUsed
 * checks one, and clearUsedTeams drops a player's whole set so their next run starts fresh.
 * Nothing is saved to disk.
 */
package battle.tower.data;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The trainers a player has already faced in the current run, so a run does not meet the same
 * trainer twice while others are left. Kept in memory only.
 */
public final class TeamTracker {
    private static final Map<UUID, Set<String>> USED_TEAMS = new ConcurrentHashMap<>();

    private TeamTracker() {
    }

    static void markUsed(UUID playerId, String trainerName) {
        // computeIfAbsent creates the player's set only once; adding a name that is already there
        // changes nothing.
        USED_TEAMS.computeIfAbsent(playerId, id -> ConcurrentHashMap.newKeySet()).add(trainerName);
    }

    static boolean isUsed(UUID playerId, String trainerName) {
        Set<String> used = USED_TEAMS.get(playerId);
        // A player with no record has used nothing, so the answer is false.
        return used != null && used.contains(trainerName);
    }

    public static void clearUsedTeams(UUID playerId) {
        USED_TEAMS.remove(playerId);
    }
}
