package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TeamTracker;
import battle.tower.data.TowerDataManager;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ai.RandomBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.cobblemon.mod.common.util.EntityExtensionsKt;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class BattleTowerManager {
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();
    /**
     * All phase-2 state is keyed by participant UUID, and cancelling a transition clears all five
     * for each member.
     */
    private static final Set<UUID> BOSS_PHASE2_PENDING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<UUID, Set<UUID>> BOSS_PHASE2_GROUPS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<BattlePokemon>> BOSS_PHASE2_TEAMS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> BOSS_PHASE2_ACTIVE_POKEMON = new ConcurrentHashMap<>();
    private static final Set<UUID> BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * These are seeded before a boss battle starts and cleared after 15 seconds.
     */
    private static final Map<UUID, Vec3> pendingBossActorInitialPositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> pendingBossPokemonSendOutPositions = new ConcurrentHashMap<>();

    private static void applyBossArenaSendOutPositions(PokemonBattle battle, ServerLevel level, Vec3 playerStandPos, BlockPos bossSpawnPos) {
        if (battle == null || level == null || playerStandPos == null || bossSpawnPos == null) return;

        try {
            // The boss stands at the centre of its spawn block, at the player's height, so the
            // distance between stands is purely horizontal.
            Vec3 bossStandPos = new Vec3(
                    bossSpawnPos.getX() + 0.5D,
                    playerStandPos.y,
                    bossSpawnPos.getZ() + 0.5D
            );
            // The player's Pokémon goes out up to 4 blocks toward the boss, and the boss's up to
            // 2.5 blocks toward the player.
            Vec3 playerSendOutPos = getBossArenaSendOutPosition(playerStandPos, bossStandPos, 4.0D);
            Vec3 bossSendOutPos = getBossArenaSendOutPosition(bossStandPos, playerStandPos, 2.5D);

            // Side 1 is the player's and side 2 the boss's. Only the first active Pokémon on each
            // side is positioned.
            List<ActiveBattlePokemon> playerActive = battle.getSide1().getActivePokemon();
            if (playerActive != null && !playerActive.isEmpty()) {
                playerActive.getFirst().setPosition(new Pair<ServerLevel, Vec3>(level, playerSendOutPos));
            }

            List<ActiveBattlePokemon> bossActive = battle.getSide2().getActivePokemon();
            if (bossActive != null && !bossActive.isEmpty()) {
                bossActive.getFirst().setPosition(new Pair<ServerLevel, Vec3>(level, bossSendOutPos));
            }

            // Re-apply the send-out positions to the spawned entities after a short delay.
            CompletableFuture.delayedExecutor(2L, TimeUnit.SECONDS).execute(() -> {
                // The delayed executor runs off the server thread, so the world work is handed
                // back to the server thread.
                MinecraftServer server = level.getServer();
                if (server == null) return;
                server.execute(() -> correctBossArenaEntityPositions(battle, playerSendOutPos, bossSendOutPos));
            });
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            BattleTower.LOGGER.warn("[BossBattle] Failed to seed arena send-out positions for battle {}: {}", battle.getBattleId(), e.getMessage());
        }
    }

    private static BattlePokemon createBossBattlePokemon(Pokemon originalPokemon,
                                                         PokemonEntity visualBossEntity,
                                                         MinecraftServer server,
                                                         String context) {
        if (originalPokemon == null || server == null) {
            return null;
        }

        try {
            // The clone is marked as a battle clone and uncatchable. It is passed as the second
            // BattlePokemon argument, after the original. The lambda passed last does nothing.
            Pokemon clone = originalPokemon.clone(true, server.registryAccess());
            BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);
            UncatchableProperty.INSTANCE.uncatchable().apply(clone);

            // A live visual entity makes the clone count as sent out through that entity.
            // Otherwise the clone starts inactive.
            if (visualBossEntity != null && !visualBossEntity.isRemoved()) {
                clone.setState(new SentOutState(visualBossEntity));
            } else {
                clone.setState(new InactivePokemonState());
            }

            return new BattlePokemon(originalPokemon, clone, entity -> Unit.INSTANCE);
        } catch (Exception e) {
            // Returns null on failure, so callers must handle a missing boss Pokémon.
            BattleTower.LOGGER.error("[BossBattle] Failed to create {} boss battle clone for pokemon {}", context, originalPokemon.getDisplayName(true).getString(), e);
            return null;
        }
    }

    private static void scheduleBossArenaEntityStabilization(MinecraftServer server,
                                                             PokemonBattle battle,
                                                             UUID playerPokemonUuid,
                                                             Vec3 playerStandPos,
                                                             UUID bossBattlePokemonUuid,
                                                             UUID bossPokemonUuid,
                                                             BlockPos bossSpawnPos) {
        if (server == null || battle == null || playerPokemonUuid == null || playerStandPos == null
                || bossBattlePokemonUuid == null || bossPokemonUuid == null || bossSpawnPos == null) {
            return;
        }

        Vec3 bossStandPos = new Vec3(
                bossSpawnPos.getX() + 0.5D,
                playerStandPos.y,
                bossSpawnPos.getZ() + 0.5D
        );
        Vec3 playerSendOutPos = getBossArenaSendOutPosition(playerStandPos, bossStandPos, 4.0D);
        Vec3 bossSendOutPos = getBossArenaSendOutPosition(bossStandPos, playerStandPos, 2.5D);

        BattleTower.LOGGER.info("[BossDebug] Stabilization scheduled battleId={} playerPokemonUuid={} playerStandPos={} playerSendOutPos={} bossBattlePokemonUuid={} bossLookupPokemonUuid={} bossStandPos={} bossSendOutPos={}",
                battle.getBattleId(),
                playerPokemonUuid,
                playerStandPos,
                playerSendOutPos,
                bossBattlePokemonUuid,
                bossPokemonUuid,
                bossStandPos,
                bossSendOutPos);

        // This makes up to 30 attempts 150 ms apart, about 4.5 seconds plus server-thread
        // queueing. After that it stops without logging.
        scheduleBossArenaEntityStabilizationAttempt(server, battle, playerPokemonUuid, playerSendOutPos,
                bossBattlePokemonUuid, bossPokemonUuid, bossSendOutPos, 30);
    }

    private static void scheduleBossArenaEntityStabilizationAttempt(MinecraftServer server,
                                                                    PokemonBattle battle,
                                                                    UUID playerPokemonUuid,
                                                                    Vec3 playerSendOutPos,
                                                                    UUID bossBattlePokemonUuid,
                                                                    UUID bossPokemonUuid,
                                                                    Vec3 bossSendOutPos,
                                                                    int remainingAttempts) {
        if (server == null || battle == null || remainingAttempts <= 0) return;

        CompletableFuture.delayedExecutor(150L, TimeUnit.MILLISECONDS).execute(() -> server.execute(() -> {
            // The player's Pokémon is both the battle Pokémon and the entity being looked up. For
            // the boss, the entity is found by a different UUID than the battle Pokémon it is
            // synced into.
            boolean playerStable = stabilizeBossArenaEntity(server, battle, playerPokemonUuid, playerPokemonUuid, playerSendOutPos);
            boolean bossStable = stabilizeBossArenaEntity(server, battle, bossBattlePokemonUuid, bossPokemonUuid, bossSendOutPos);

            // Both sides are re-applied on every retry, even a side that already reached its
            // target.
            if (!playerStable || !bossStable) {
                scheduleBossArenaEntityStabilizationAttempt(server, battle, playerPokemonUuid, playerSendOutPos,
                        bossBattlePokemonUuid, bossPokemonUuid, bossSendOutPos, remainingAttempts - 1);
            }
        }));
    }

    private static boolean stabilizeBossArenaEntity(MinecraftServer server,
                                                    PokemonBattle battle,
                                                    UUID battlePokemonUuid,
                                                    UUID lookupPokemonUuid,
                                                    Vec3 targetPos) {
        // Missing arguments count as stable so they never cause retries.
        if (server == null || battle == null || battlePokemonUuid == null || lookupPokemonUuid == null || targetPos == null) {
            return true;
        }

        PokemonEntity entity = findPokemonEntityByPokemonUuid(server, lookupPokemonUuid);
        // The entity may not be spawned yet. Returning false makes the caller retry.
        if (entity == null || entity.isRemoved()) {
            return false;
        }

        // The threshold is a squared distance, so 1.0 means one block. Only moves of a block or
        // more are logged.
        if (entity.position().distanceToSqr(targetPos) >= 1.0D) {
            BattleTower.LOGGER.info("[BossDebug] Relocating entity battlePokemonUuid={} lookupPokemonUuid={} entityUuid={} fromPos={} toPos={} level={} battleId={}",
                    battlePokemonUuid,
                    lookupPokemonUuid,
                    entity.getUUID(),
                    entity.position(),
                    targetPos,
                    entity.level().dimension().location(),
                    entity.getBattleId());
        }

        EntityExtensionsKt.setPositionSafely(entity, targetPos);
        syncBattlePokemonEntityReference(battle, battlePokemonUuid, entity);
        // Success is judged after the move, because setPositionSafely may not land exactly on the
        // target.
        return entity.position().distanceToSqr(targetPos) < 1.0D;
    }

    /**
     * This scans every entity in every level and returns the first match. The cost grows with the
     * entity count, and it runs twice per stabilization attempt.
     */
    private static PokemonEntity findPokemonEntityByPokemonUuid(MinecraftServer server, UUID pokemonUuid) {
        if (server == null || pokemonUuid == null) return null;

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemonEntity) {
                    Pokemon pokemon = pokemonEntity.getPokemon();
                    if (pokemon != null && pokemonUuid.equals(pokemon.getUuid())) {
                        return pokemonEntity;
                    }
                }
            }
        }

        return null;
    }

    private static void syncBattlePokemonEntityReference(PokemonBattle battle, UUID pokemonUuid, PokemonEntity entity) {
        if (battle == null || pokemonUuid == null || entity == null) return;

        syncBattleActivePokemonEntityReference(battle.getSide1() != null ? battle.getSide1().getActivePokemon() : null, pokemonUuid, entity);
        syncBattleActivePokemonEntityReference(battle.getSide2() != null ? battle.getSide2().getActivePokemon() : null, pokemonUuid, entity);
    }

    private static void syncBattleActivePokemonEntityReference(List<ActiveBattlePokemon> activePokemon, UUID pokemonUuid, PokemonEntity entity) {
        if (activePokemon == null || pokemonUuid == null || entity == null) return;

        for (ActiveBattlePokemon active : activePokemon) {
            if (active == null || active.getBattlePokemon() == null) continue;
            Pokemon effectedPokemon = active.getBattlePokemon().getEffectedPokemon();
            if (effectedPokemon == null || !pokemonUuid.equals(effectedPokemon.getUuid())) continue;

            // Binds the battle Pokémon to the found entity and records where that entity actually
            // stands. Only the first matching active slot is updated.
            effectedPokemon.setState(new SentOutState(entity));
            active.setPosition(new Pair<ServerLevel, Vec3>((ServerLevel) entity.level(), entity.position()));
            return;
        }
    }

    /**
     * Returns a point on the flat line from the actor's stand toward the opposing stand, kept at
     * the actor's own height. For stands 10 blocks apart, a 4.0 request gives 4 (room is 10 - 1.5
     * = 8.5) and a 2.5 request gives 2.5. For stands 3 or fewer blocks apart, the room becomes the
     * 1.5 floor, so both sides land 1.5 from their own stand and the points can meet or cross.
     */
    private static Vec3 getBossArenaSendOutPosition(Vec3 actorStandPos, Vec3 opposingStandPos, double preferredDistance) {
        Vec3 flatDelta = new Vec3(opposingStandPos.x - actorStandPos.x, 0.0D, opposingStandPos.z - actorStandPos.z);
        // Stands that coincide horizontally have no direction to normalize, so the actor's stand
        // is used unchanged.
        if (flatDelta.lengthSqr() <= 1.0E-6D) {
            return actorStandPos;
        }

        // Keeps 1.5 blocks short of the opposing stand, but never less than 1.5 out from the
        // actor's own stand.
        double availableDistance = Math.max(1.5D, flatDelta.length() - 1.5D);
        double distance = Math.min(preferredDistance, availableDistance);
        Vec3 offset = flatDelta.normalize().scale(distance);
        return new Vec3(
                actorStandPos.x + offset.x,
                actorStandPos.y,
                actorStandPos.z + offset.z
        );
    }

    private static void seedPendingBossStartPositions(MinecraftServer server,
                                                      UUID participantId,
                                                      Vec3 playerStandPos,
                                                      BattlePokemon leadPokemon,
                                                      UUID bossActorId,
                                                      BattlePokemon bossBattlePokemon,
                                                      BlockPos bossSpawnPos) {
        // If any argument is missing, neither map is touched.
        if (server == null || participantId == null || playerStandPos == null || leadPokemon == null
                || leadPokemon.getEffectedPokemon() == null || bossActorId == null || bossBattlePokemon == null
                || bossBattlePokemon.getEffectedPokemon() == null
                || bossSpawnPos == null) {
            return;
        }

        Vec3 bossStandPos = new Vec3(
                bossSpawnPos.getX() + 0.5D,
                playerStandPos.y,
                bossSpawnPos.getZ() + 0.5D
        );
        Vec3 playerSendOutPos = getBossArenaSendOutPosition(playerStandPos, bossStandPos, 4.0D);
        Vec3 bossSendOutPos = getBossArenaSendOutPosition(bossStandPos, playerStandPos, 2.5D);

        // Stand positions are keyed by actor id and send-out positions by the battle Pokémon's
        // UUID.
        pendingBossActorInitialPositions.put(participantId, playerStandPos);
        pendingBossActorInitialPositions.put(bossActorId, bossStandPos);
        pendingBossPokemonSendOutPositions.put(leadPokemon.getEffectedPokemon().getUuid(), playerSendOutPos);
        pendingBossPokemonSendOutPositions.put(bossBattlePokemon.getEffectedPokemon().getUuid(), bossSendOutPos);

        BattleTower.LOGGER.info("[BossDebug] Seeded pending positions participantId={} playerStandPos={} playerSendOutPos={} playerPokemonUuid={} bossStandPos={} bossSendOutPos={} bossActorId={} bossBattlePokemonUuid={}",
            participantId,
            playerStandPos,
            playerSendOutPos,
            leadPokemon.getEffectedPokemon().getUuid(),
            bossStandPos,
            bossSendOutPos,
            bossActorId,
            bossBattlePokemon.getEffectedPokemon().getUuid());

        // Entries expire 15 seconds after seeding and are removed on the server thread. The
        // Pokémon UUIDs are read again when the removal runs.
        CompletableFuture.delayedExecutor(15L, TimeUnit.SECONDS).execute(() -> server.execute(() -> {
            pendingBossActorInitialPositions.remove(participantId);
            pendingBossActorInitialPositions.remove(bossActorId);
            pendingBossPokemonSendOutPositions.remove(leadPokemon.getEffectedPokemon().getUuid());
            pendingBossPokemonSendOutPositions.remove(bossBattlePokemon.getEffectedPokemon().getUuid());
        }));
    }

    private static void correctBossArenaEntityPositions(PokemonBattle battle, Vec3 playerSendOutPos, Vec3 bossSendOutPos) {
        if (battle == null) return;

        try {
            List<ActiveBattlePokemon> playerActive = battle.getSide1().getActivePokemon();
            if (playerActive != null && !playerActive.isEmpty()) {
                ActiveBattlePokemon active = playerActive.getFirst();
                BattlePokemon battlePokemon = active == null ? null : active.getBattlePokemon();
                PokemonEntity entity = battlePokemon == null ? null : battlePokemon.getEntity();
                if (entity != null && !entity.isRemoved()) {
                    EntityExtensionsKt.setPositionSafely(entity, playerSendOutPos);
                    // Records the entity's actual position, which may differ from the requested
                    // send-out point.
                    active.setPosition(new Pair<ServerLevel, Vec3>((ServerLevel) entity.level(), entity.position()));
                }
            }

            List<ActiveBattlePokemon> bossActive = battle.getSide2().getActivePokemon();
            if (bossActive != null && !bossActive.isEmpty()) {
                ActiveBattlePokemon active = bossActive.getFirst();
                BattlePokemon battlePokemon = active == null ? null : active.getBattlePokemon();
                PokemonEntity entity = battlePokemon == null ? null : battlePokemon.getEntity();
                if (entity != null && !entity.isRemoved()) {
                    EntityExtensionsKt.setPositionSafely(entity, bossSendOutPos);
                    active.setPosition(new Pair<ServerLevel, Vec3>((ServerLevel) entity.level(), entity.position()));
                }
            }
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to correct arena entity positions for battle {}: {}", battle.getBattleId(), e.getMessage());
        }
    }

    public static boolean handlePendingPhaseBossDisconnect(UUID disconnectedPlayerId, MinecraftServer server) {
        if (disconnectedPlayerId == null || server == null) return false;

        // Any member's UUID finds the whole group. The method returns true only when the player
        // was part of a pending transition.
        Set<UUID> participantIds = BOSS_PHASE2_GROUPS.get(disconnectedPlayerId);
        if (participantIds == null || participantIds.isEmpty()) return false;

        cancelPendingPhaseBossTransition(participantIds, disconnectedPlayerId, server);
        return true;
    }

    private static Set<UUID> getPhase2ParticipantIds(List<ServerPlayer> participants) {
        Set<UUID> participantIds = new HashSet<>();
        if (participants == null) return participantIds;
        for (ServerPlayer participant : participants) {
            if (participant != null) {
                participantIds.add(participant.getUUID());
            }
        }
        return participantIds;
    }

    private static void cancelPendingPhaseBossTransition(Set<UUID> participantIds, UUID disconnectedPlayerId, MinecraftServer server) {
        if (server == null || participantIds == null || participantIds.isEmpty()) return;

        // A copy keeps the group stable while the per-participant map entries are removed below.
        Set<UUID> group = new HashSet<>(participantIds);
        BattleTower.LOGGER.info("Cancelling phase-boss transition for participants {} due to disconnect of {}", group, disconnectedPlayerId);

        // All phase-2 state is cleared for every member before any loss or offline cleanup runs.
        for (UUID participantId : group) {
            BOSS_PHASE2_PENDING.remove(participantId);
            BOSS_PHASE2_GROUPS.remove(participantId);
            BOSS_PHASE2_TEAMS.remove(participantId);
            BOSS_PHASE2_ACTIVE_POKEMON.remove(participantId);
            BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS.remove(participantId);
        }

        for (UUID participantId : group) {
            ServerPlayer participant = server.getPlayerList().getPlayer(participantId);
            if (participant != null && !participant.isRemoved()) {
                // The disconnected player is not messaged, but still takes the loss if still in
                // the player list.
                if (disconnectedPlayerId != null && !participantId.equals(disconnectedPlayerId)) {
                    participant.sendSystemMessage(Component.literal("A participant disconnected during the boss transformation. Boss run forfeited.")
                            .withStyle(ChatFormatting.RED));
                }
                onBattleLoss(participant);
            } else {
                // Players no longer online get their session and run torn down directly.
                cleanupOfflinePendingParticipant(participantId, server);
            }
        }

        // Sent once, after every member has been handled.
        broadcastActivePlayersToAll(server);
    }

    private static void cleanupOfflinePendingParticipant(UUID playerId, MinecraftServer server) {
        // Teardown order: unregister the battle id, restore forced levels, clean up the battle,
        // then tracked Pokémon and session entities.
        BattleTowerSession session = activeSessions.remove(playerId);
        if (session != null) {
            unregisterBattleId(session.battleId);
            restoreForcedLevels(session.battleId, server);
            BattleTower.cleanupBattle(session.battleId);
            cleanupTrackedPokemon(session.battleId, session.trackedPokemon, server);
            discardSessionEntities(session);
        }

        ActivePlayerTracker.removeSession(playerId);

        try {
            PlayerTowerData playerData = TowerDataManager.getPlayerData(playerId);
            // Forfeits only an active run. Used teams are cleared before the data is saved.
            if (playerData != null && playerData.isRunActive()) {
                playerData.forfeitRun();
                TeamTracker.clearUsedTeams(playerId);
                TowerDataManager.savePlayerData(playerId);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the remaining participants are still
            // processed.
            BattleTower.LOGGER.error("Failed to clean up offline phase-boss transition participant {}", playerId, e);
        }
    }

    private static BattleAI createBossWildBattleAI(int floor) {
        // Integer division gives skill 2 for floors 0-13, 3 from 14, 4 from 21 and 5 from 28
        // upward. The clamp keeps it within 2..5.
        int skill = Math.max(2, Math.min(5, 1 + (floor / 7)));
        try {
            // The class is loaded by name, so if it is absent, lacks an int constructor or fails
            // to build, the boss falls back to RandomBattleAI instead of failing.
            Class<?> strongAiClass = Class.forName("com.cobblemon.mod.common.battles.ai.StrongBattleAI");
            Constructor<?> ctor = strongAiClass.getConstructor(int.class);
            Object instance = ctor.newInstance(skill);
            if (instance instanceof BattleAI ai) {
                return ai;
            }
        } catch (Exception e) {
            BattleTower.LOGGER.warn("StrongBattleAI unavailable, falling back to RandomBattleAI: {}", e.getMessage());
        }
        return new RandomBattleAI();
    }

    private static int getBossPartyCap(int requiredPlayers) {
        // Counts below 1 are treated as 1 and counts above 3 as 3. Each group size gets six party
        // slots in total: 1x6, 2x3, 3x2.
        int normalizedPlayers = Math.max(1, Math.min(3, requiredPlayers));
        return switch (normalizedPlayers) {
            case 1 -> 6;
            case 2 -> 3;
            default -> 2;
        };
    }
}
