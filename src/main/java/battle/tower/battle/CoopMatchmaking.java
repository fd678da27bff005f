/*
 * Pairs co-op players through a queue used only for co-op requests, with a group size of two. A
 * player whose settings and floor match a waiting player's takes that player and their saved
 * terminal and return position; otherwise the caller is queued and gets an all-null result.
 */
package battle.tower.battle;

import battle.tower.data.BattleSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Pairs co-op players: the second player whose settings and floor match a waiting player's gets
 * that player as partner; otherwise the caller waits.
 */
public final class CoopMatchmaking {
    /**
     * Separate from the boss queue, so the two kinds of request never mix.
     */
    private static final MatchQueue QUEUE = new MatchQueue();

    private CoopMatchmaking() {
    }

    /**
     * The partner and where they queued; all null when the caller was queued instead.
     */
    public record CoopMatchResult(ServerPlayer partner, ResourceKey<Level> partnerTerminalDimension,
                                  BlockPos partnerTerminalPos, Vec3 partnerReturnPos,
                                  float partnerReturnYaw, float partnerReturnPitch) {
        public boolean hasPartner() {
            return partner != null;
        }
    }

    public static CoopMatchResult joinQueue(ServerPlayer player, BattleSettings settings, int floor,
                                            ResourceKey<Level> terminalDimension, BlockPos terminalPos) {
        // The boss player count is fixed at 0 so the boss setting never splits co-op players into
        // separate queues.
        MatchQueue.Key key = new MatchQueue.Key(settings.getBattleMode(), settings.getLevelMode(),
                settings.getTeamMode(), settings.isAllowLegendaries(), 0, floor);
        // A group size of 2 asks the queue for exactly one waiting player.
        List<MatchQueue.Entry> partners = QUEUE.join(player, key, 2, terminalDimension, terminalPos);
        if (partners.isEmpty()) {
            // Nulls and zero angles mark that the caller was queued rather than matched.
            return new CoopMatchResult(null, null, null, null, 0f, 0f);
        }
        // The queue returns exactly one entry here, the oldest waiting player under this key.
        MatchQueue.Entry partner = partners.getFirst();
        MinecraftServer server = player.getServer();
        return new CoopMatchResult(server.getPlayerList().getPlayer(partner.playerId()), partner.terminalDimension(),
                partner.terminalPos(), partner.returnPos(), partner.returnYaw(), partner.returnPitch());
    }

    public static void leaveQueue(ServerPlayer player) {
        QUEUE.leave(player);
    }
}
