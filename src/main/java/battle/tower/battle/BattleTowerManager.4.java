package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.util.TranslationHelper;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BattleTowerManager {

    /**
     * This holds the UUIDs of players whose boss-arena start is still in progress. A concurrent
     * set is used because it is read and cleared from scheduled callbacks.
     */
    private static final Set<UUID> pendingBossArenaStartPlayers = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

    private record TerminalOrigin(ResourceKey<Level> dimension, BlockPos terminalPos, Vec3 returnPos, float returnYaw, float returnPitch) {}

    private static void scheduleBossArenaStartupWhenReady(MinecraftServer server, List<ServerPlayer> participants,
            List<TerminalOrigin> participantOrigins, int requiredPlayers, int currentFloor, int forcedLevel, String selectedArenaId,
            ResourceKey<Level> arenaDimension, BlockPos bossSpawnPos, List<BlockPos> arenaParticipantPositions,
            int remainingAttempts, int readyStreak) {
        // Each participant is paired with its origin by index. Without a matching origin list,
        // players cannot be sent back, so the start is dropped.
        if (server == null || participants == null || participants.isEmpty() || participantOrigins == null || participantOrigins.size() != participants.size()) {
            clearPendingBossArenaStarts(participants);
            return;
        }

        // Start only once every participant has stayed in place for several consecutive checks.
        boolean ready = areBossArenaParticipantsReady(participants, arenaParticipantPositions, arenaDimension);
        // One failed check resets the streak to zero rather than just pausing it.
        int nextReadyStreak = ready ? readyStreak + 1 : 0;
        // Five consecutive ready checks, about 100 ms apart, means players must hold position for
        // roughly half a second before the battle starts.
        if (nextReadyStreak >= 5) {
            // The finally block releases the pending markers even if startup throws, so the
            // players are not stuck as pending.
            try {
                completeBossBattleStartup(participants, participantOrigins, requiredPlayers, currentFloor, forcedLevel, selectedArenaId,
                        true, bossSpawnPos, arenaParticipantPositions);
            } finally {
                clearPendingBossArenaStarts(participants);
            }
            return;
        }

        // On timeout, the pending markers are cleared before the players are returned to their own
        // terminals and told the battle failed.
        if (remainingAttempts <= 0) {
            BattleTower.LOGGER.warn("[BossDebug] Arena readiness timed out for participants={} arenaDimension={} targetPositions={} lastReadyStreak={}",
                    participants.stream().map(player -> player != null ? player.getName().getString() : "null").toList(),
                    arenaDimension, arenaParticipantPositions, nextReadyStreak);
            clearPendingBossArenaStarts(participants);
            for (int i = 0; i < participants.size(); i++) {
                ServerPlayer participant = participants.get(i);
                if (participant == null || participant.isRemoved()) continue;
                teleportPlayerToTerminal(participant, participantOrigins.get(i));
                participant.sendSystemMessage(TranslationHelper.translate("error.failed_battle").withStyle(ChatFormatting.RED));
            }
            return;
        }

        // The 100 ms wait runs off the server thread, so the retry is handed back through
        // server.execute so that player and world state is only touched on the server thread. Each
        // retry uses one attempt and carries the ready streak forward.
        java.util.concurrent.CompletableFuture.delayedExecutor(100L, java.util.concurrent.TimeUnit.MILLISECONDS)
                .execute(() -> server.execute(() -> scheduleBossArenaStartupWhenReady(server, participants, participantOrigins,
                        requiredPlayers, currentFloor, forcedLevel, selectedArenaId, arenaDimension, bossSpawnPos,
                        arenaParticipantPositions, remainingAttempts - 1, nextReadyStreak)));
    }

    private static boolean areBossArenaParticipantsReady(List<ServerPlayer> participants, List<BlockPos> arenaParticipantPositions,
            ResourceKey<Level> arenaDimension) {
        if (participants == null || arenaParticipantPositions == null || participants.size() != arenaParticipantPositions.size()
                || arenaDimension == null) {
            return false;
        }

        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer participant = participants.get(i);
            BlockPos targetPos = arenaParticipantPositions.get(i);
            // Any missing, removed, wrong-dimension or out-of-range participant makes the whole
            // group not ready.
            if (participant == null || participant.isRemoved() || targetPos == null) {
                return false;
            }
            if (!arenaDimension.equals(participant.level().dimension())) {
                return false;
            }
            // The target is the centre of the block's top face. A squared distance of 9.0 allows
            // players to stand up to 3 blocks away.
            Vec3 expectedPos = new Vec3(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
            if (participant.position().distanceToSqr(expectedPos) > 9.0D) {
                return false;
            }
        }

        return true;
    }

    private static void clearPendingBossArenaStarts(List<ServerPlayer> participants) {
        if (participants == null) return;
        for (ServerPlayer participant : participants) {
            if (participant != null) {
                pendingBossArenaStartPlayers.remove(participant.getUUID());
            }
        }
    }

    private static void triggerBossPhase2(int floor, List<ServerPlayer> participants,
        List<TerminalOrigin> participantOrigins,
        String arenaId, boolean teleportedToArena, BlockPos bossSpawnPos,
        MinecraftServer server, BossInstance phase1BossInstance) {

    long transitionDelayMs = BossBattleTeams.getPhase2TransitionDelayMs(floor);
    if (BossBattleTeams.usesGiratinaPhasePresentation(floor)) {
        for (ServerPlayer p : participants) {
            if (p != null && !p.isRemoved()) {
                // A weather failure is only logged, so the darkness effect and the phase 2 payload
                // are still sent.
                try {
                    net.minecraft.world.level.storage.ServerLevelData wd =
                            (net.minecraft.world.level.storage.ServerLevelData) p.serverLevel().getLevelData();
                    // Clear-weather time is zeroed so the forced rain and thunder take effect.
                    // Their 6000 ticks last five minutes at 20 ticks per second.
                    wd.setClearWeatherTime(0);
                    wd.setRainTime(6000);
                    wd.setThunderTime(6000);
                    wd.setRaining(true);
                    wd.setThundering(true);
                } catch (Exception e) {
                    BattleTower.LOGGER.error("Failed to set boss phase 2 weather", e);
                }
                // Darkness lasts 160 ticks (8 seconds) at amplifier 0, with no ambient flag and no
                // visible particles.
                p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DARKNESS, 160, 0, false, false));
                BattleTowerNetwork.sendToPlayer(p, new BattleTowerNetwork.GiratinaPhase2Payload());
            }
        }
    }
    String phase2MusicEventId = BossBattleTeams.getPhase2MusicEventId(floor);
    if (phase2MusicEventId != null && !phase2MusicEventId.isBlank()) {
        for (ServerPlayer participant : participants) {
            if (participant != null && !participant.isRemoved()) {
                BattleTowerNetwork.sendToPlayer(participant,
                        new BattleTowerNetwork.BossPhaseMusicPayload(phase2MusicEventId));
            }
        }
    }
    String transitionHeldItemId = BossBattleTeams.getPhase2TransitionHeldItemId(floor);
    if (transitionHeldItemId != null && !transitionHeldItemId.isBlank()) {
        // When there is no phase 1 instance, a null entity is passed on.
        applyWorldBossTransitionHeldItem(phase1BossInstance != null ? phase1BossInstance.getBossEntity() : null, transitionHeldItemId);
    }
    String transitionEffectId = BossBattleTeams.getPhase2TransitionEffectId(floor);
    if (transitionEffectId != null && !transitionEffectId.isBlank()) {
        invokeMegaShowdownWorldEffect(phase1BossInstance != null ? phase1BossInstance.getBossEntity() : null,
            transitionEffectId, BossBattleTeams.getPhase2TransitionEffectAspects(floor));
    }
    applyBossScreenShake(participants, 46, 1.7f, 0.95f);
    Component transitionMsg = Component.literal("★ " + BossBattleTeams.getPhase2TransitionMessage(floor) + " ★")
            .withStyle(BossBattleTeams.usesGiratinaPhasePresentation(floor) ? ChatFormatting.DARK_PURPLE : ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    for (ServerPlayer p : participants) {
        if (p != null && !p.isRemoved()) p.sendSystemMessage(transitionMsg);
    }
    // Phase 2 begins only after the floor's transition delay, and it is run back on the server
    // thread.
    java.util.concurrent.CompletableFuture.delayedExecutor(transitionDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        .execute(() -> server.execute(() -> startBossPhase2Battle(
            floor, participants, participantOrigins, arenaId, teleportedToArena, bossSpawnPos, server, phase1BossInstance)));
    }

}
