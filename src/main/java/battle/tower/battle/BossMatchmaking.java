/*
 * Forms boss-battle groups of one to three players whose battle settings, floor and group size all
 * match, using a queue kept only for boss requests. joinQueue builds the match key from the
 * settings and hands the player to the queue, which either returns the waiting partners or keeps
 * the caller waiting. Partners come back as online players where they can be found, with the
 * terminal they used and the position and facing saved when they queued.
 */
package battle.tower.battle;

import battle.tower.data.BattleSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Groups boss players by settings, floor and group size (BattleSettings.getBossPlayerCount, 1 to
 * 3): the player who completes a group gets the others as partners; otherwise the caller waits.
 */
public final class BossMatchmaking {
    /**
     * Kept apart from the co-op queue, so boss and co-op requests never match each other.
     */
    private static final MatchQueue QUEUE = new MatchQueue();

    private BossMatchmaking() {
    }

    /**
     * A matched partner; player is null when they left the server as the group formed.
     */
    public record QueuedPartner(ServerPlayer player, ResourceKey<Level> terminalDimension, BlockPos terminalPos,
                                Vec3 returnPos, float returnYaw, float returnPitch) {
    }

    /**
     * The caller's partners, in queue order; the caller is not among them.
     */
    public record BossMatchResult(boolean hasMatch, List<QueuedPartner> partners) {
    }

    public static BossMatchResult joinQueue(ServerPlayer player, BattleSettings settings, int floor,
                                            ResourceKey<Level> terminalDimension, BlockPos terminalPos) {
        // Clamps the setting to 1..3; for example 0 becomes 1 and 5 becomes 3.
        int groupSize = Math.max(1, Math.min(3, settings.getBossPlayerCount()));
        // The group size is part of the key, so a player wanting a trio never joins a pair.
        MatchQueue.Key key = new MatchQueue.Key(settings.getBattleMode(), settings.getLevelMode(),
                settings.getTeamMode(), settings.isAllowLegendaries(), groupSize, floor);
        List<MatchQueue.Entry> entries = QUEUE.join(player, key, groupSize, terminalDimension, terminalPos);
        // With a group size of 1 the queue needs no partners and returns an empty list straight
        // away, so a solo player matches at once with no partners instead of waiting here.
        if (groupSize > 1 && entries.isEmpty()) {
            return new BossMatchResult(false, List.of());
        }
        MinecraftServer server = player.getServer();
        List<QueuedPartner> partners = new ArrayList<>();
        for (MatchQueue.Entry entry : entries) {
            // The partner is looked up by UUID in the current player list, which gives null for a
            // player no longer online.
            partners.add(new QueuedPartner(server.getPlayerList().getPlayer(entry.playerId()), entry.terminalDimension(),
                    entry.terminalPos(), entry.returnPos(), entry.returnYaw(), entry.returnPitch()));
        }
        // List.copyOf makes the partner list unmodifiable for callers.
        return new BossMatchResult(true, List.copyOf(partners));
    }

    public static void leaveQueue(ServerPlayer player) {
        QUEUE.leave(player);
    }
}
