/*
 * Holds players waiting for partners, with one oldest-first list per match key. join first drops
 * the caller's earlier entry and every player who has gone offline, then either takes the oldest
 * needed players off the list or appends the caller. join and leave are synchronized on the
 * instance, so one queue can be shared by calls from several threads.
 */
package battle.tower.battle;

import battle.tower.data.BattleSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Players waiting for partners, grouped by battle settings and floor, oldest first. Each entry
 * keeps the terminal the player queued at and where they stood, facing which way.
 */
final class MatchQueue {

    /**
     * Requests match when these are equal; bossPlayerCount is 0 where it does not matter.
     */
    record Key(BattleSettings.BattleMode battleMode, BattleSettings.LevelMode levelMode,
               BattleSettings.TeamMode teamMode, boolean allowLegendaries, int bossPlayerCount, int floor) {
    }

    /**
     * Entries hold the player's UUID rather than the player object, so the current player is
     * looked up again when the match is made.
     */
    record Entry(UUID playerId, ResourceKey<Level> terminalDimension, BlockPos terminalPos,
                 Vec3 returnPos, float returnYaw, float returnPitch) {
    }

    /**
     * Only non-empty lists are kept: every removal path deletes a key once its list empties.
     */
    private final Map<Key, List<Entry>> waiting = new LinkedHashMap<>();

    /**
     * Takes the player out of any earlier place, then either removes and returns the
     * {@code groupSize - 1} players waiting under the key, or queues the player and returns an
     * empty list. Players no longer on the server are dropped first.
     */
    synchronized List<Entry> join(ServerPlayer player, Key key, int groupSize,
                                  ResourceKey<Level> terminalDimension, BlockPos terminalPos) {
        // Removing the caller first stops a player from being queued twice or being returned as
        // their own partner when they join again.
        remove(player.getUUID());
        // Pruning before the size check keeps offline players from being counted or handed out as
        // partners.
        pruneOffline(player.getServer());
        List<Entry> queue = waiting.computeIfAbsent(key, k -> new ArrayList<>());
        int needed = groupSize - 1;
        // For example, with a group size of 3 and two waiting players, both are returned and the
        // caller is not queued; with one waiting, the caller is appended. A group size of 1 needs
        // 0, so it always matches with an empty list.
        if (queue.size() >= needed) {
            List<Entry> partners = new ArrayList<>(queue.subList(0, needed));
            // Clearing through the subList view removes the taken entries from the backing list.
            queue.subList(0, needed).clear();
            if (queue.isEmpty()) waiting.remove(key);
            return partners;
        }
        // The caller's position and yaw and pitch are saved now, as they stand at queue time.
        queue.add(new Entry(player.getUUID(), terminalDimension, terminalPos, player.position(),
                player.getYRot(), player.getXRot()));
        return List.of();
    }

    synchronized void leave(ServerPlayer player) {
        // A null player is ignored, so leaving can be called without checking first.
        if (player == null) return;
        remove(player.getUUID());
        pruneOffline(player.getServer());
    }

    private void remove(UUID playerId) {
        removeIf(entry -> entry.playerId().equals(playerId));
    }

    private void pruneOffline(MinecraftServer server) {
        // Without a server the offline check is skipped and only the player's own entry is
        // removed.
        if (server == null) return;
        removeIf(entry -> server.getPlayerList().getPlayer(entry.playerId()) == null);
    }

    private void removeIf(Predicate<Entry> filter) {
        // The iterator is used so that emptied lists can be removed from the map during the loop
        // without a concurrent modification error.
        Iterator<List<Entry>> queues = waiting.values().iterator();
        while (queues.hasNext()) {
            List<Entry> queue = queues.next();
            queue.removeIf(filter);
            if (queue.isEmpty()) queues.remove();
        }
    }
}
