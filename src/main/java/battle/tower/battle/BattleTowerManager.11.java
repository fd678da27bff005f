package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.platform.NetworkHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * CENTRAL MANAGER FOR BATTLE TOWER SESSIONS
 */
public class BattleTowerManager {

    /**
     * Keyed by player UUID. Several players can share one battleId, so battle-level cleanup must
     * scan the values rather than look up by key.
     */
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>(); // Holds the runtime session for each player.
    private static final Set<UUID> activeBattleIds = new HashSet<>();
    private static final Map<UUID, ForcedLevelSnapshot> forcedLevelSnapshots = new HashMap<>();
    private static final Map<UUID, String> battleArenaByBattleId = new HashMap<>();

    private static final Set<String> occupiedArenaIds = new HashSet<>();

    /**
     * These two maps are concurrent, unlike the others. ConcurrentHashMap rejects null keys, which
     * is why the getters below guard against a null id.
     */
    private static final Map<UUID, Vec3> pendingBossActorInitialPositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> pendingBossPokemonSendOutPositions = new ConcurrentHashMap<>();

    private static final class ForcedLevelSnapshot {
        private final Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer;

        private ForcedLevelSnapshot(Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer) {
            this.originalLevelsByPlayer = originalLevelsByPlayer;
        }
    }

    private record TerminalOrigin(ResourceKey<Level> dimension, BlockPos terminalPos, Vec3 returnPos, float returnYaw,
            float returnPitch) {}

    /**
     * Centres the player on the block with +0.5 on X and Z and keeps the current pitch. Returns
     * false without moving anyone when the dimension is not loaded on this server.
     */
    private static boolean teleportPlayerToBattlePosition(ServerPlayer player, ResourceKey<Level> dimension,
            BlockPos pos, float yaw) {
        ServerLevel targetLevel = player.getServer().getLevel(dimension);
        if (targetLevel == null) return false;
        // Loads the destination chunk before the teleport and checks it again afterwards, so the
        // player does not arrive in an unloaded chunk.
        ensureChunkLoaded(targetLevel, pos);
        player.teleportTo(targetLevel,
                pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                yaw, player.getXRot());
        ensureChunkLoaded(targetLevel, pos);
        return true;
    }

    private static void teleportPlayerToTerminal(ServerPlayer player, TerminalOrigin terminalOrigin) {
        teleportPlayerToExactPosition(player, terminalOrigin.dimension(), terminalOrigin.returnPos(),
                terminalOrigin.returnYaw(), terminalOrigin.returnPitch());
    }

    /**
     * Players who were never moved to an arena, or whose session has no return position, are left
     * where they are.
     */
    private static void returnPlayerToTerminalIfNeeded(ServerPlayer player, BattleTowerSession session) {
        if (!session.teleportedToArena || session.returnPos == null) return;
        teleportPlayerToExactPosition(player, session.returnDimension, session.returnPos, session.returnYaw, session.returnPitch);
    }

    private static void scheduleReturnPlayerToTerminalIfNeeded(ServerPlayer player, BattleTowerSession session, long delayMs) {
        // Same preconditions as the immediate return. Nothing is scheduled when they fail.
        if (player == null || session == null || !session.teleportedToArena || session.returnPos == null) return;

        MinecraftServer server = player.getServer();
        // Without a server there is no thread to hop back onto, so the return happens at once
        // instead.
        if (server == null) {
            returnPlayerToTerminalIfNeeded(player, session);
            return;
        }

        // The delayed executor runs on a common pool thread. server.execute moves the teleport
        // back onto the server thread.
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() -> {
            server.execute(() -> {
                // Looks the player up again by UUID because the captured instance may have
                // disconnected or been replaced during the delay.
                ServerPlayer livePlayer = server.getPlayerList().getPlayer(player.getUUID());
                if (livePlayer == null || livePlayer.isRemoved()) return;
                returnPlayerToTerminalIfNeeded(livePlayer, session);
            });
        });
    }

    private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
        // An arithmetic shift by 4 floors to the 16-block chunk index. For example, x=37 gives 2
        // and x=-1 gives -1.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        level.getChunk(chunkX, chunkZ);
    }

    private static boolean teleportPlayerToExactPosition(ServerPlayer player, ResourceKey<Level> dimension, Vec3 pos,
            float yaw, float pitch) {
        ServerLevel targetLevel = player.getServer().getLevel(dimension);
        if (targetLevel == null) return false;
        // containing floors each coordinate, so 12.7 becomes 12 and -0.3 becomes -1. That is the
        // block whose chunk gets loaded.
        BlockPos chunkPos = BlockPos.containing(pos);
        ensureChunkLoaded(targetLevel, chunkPos);
        player.teleportTo(targetLevel,
                pos.x, pos.y, pos.z,
                yaw, pitch);
        ensureChunkLoaded(targetLevel, chunkPos);
        return true;
    }

    public static BattleTowerSession getSession(UUID playerUUID) { // Retrieves the current session for a player.
        return activeSessions.get(playerUUID);
    }

    public static void removeSession(UUID playerUUID) { // Cleans up the player's session data in memory.
        // The battle id is only released once no other session still points at it. See
        // unregisterBattleId.
        BattleTowerSession removed = activeSessions.remove(playerUUID);
        if (removed != null) {
            unregisterBattleId(removed.battleId);
        }
    }

    public static void removeSessionsForBattle(UUID battleId) {
        // Keys are collected first and removed in a second pass, because removing while iterating
        // the entry set would throw ConcurrentModificationException. Unlike removeSession, this
        // also clears ActivePlayerTracker.
        List<UUID> playersToRemove = new ArrayList<>();
        for (Map.Entry<UUID, BattleTowerSession> entry : activeSessions.entrySet()) {
            if (entry.getValue().battleId.equals(battleId)) {
                playersToRemove.add(entry.getKey());
            }
        }

        for (UUID playerId : playersToRemove) {
            activeSessions.remove(playerId);
            ActivePlayerTracker.removeSession(playerId);
        }

        unregisterBattleId(battleId);
    }

    public static boolean hasActiveSession(UUID playerUUID) {
        return activeSessions.containsKey(playerUUID);
    }

    public static boolean isPlayerInActiveBossEncounter(UUID playerUUID) {
        if (playerUUID == null) return false;

        BattleTowerSession session = activeSessions.get(playerUUID);
        return session != null && session.bossEncounter;
    }

    public static boolean isBattleTowerBattle(UUID battleId) {
        return activeBattleIds.contains(battleId);
    }

    public static boolean isBossEncounterBattle(UUID battleId) {
        if (battleId == null) return false;

        for (BattleTowerSession session : activeSessions.values()) {
            if (battleId.equals(session.battleId) && session.bossEncounter) {
                return true;
            }
        }

        return false;
    }

    public static Vec3 getPendingBossActorInitialPosition(UUID actorId) {
        if (actorId == null) return null;
        return pendingBossActorInitialPositions.get(actorId);
    }

    public static Vec3 getPendingBossPokemonSendOutPosition(UUID pokemonId) {
        if (pokemonId == null) return null;
        return pendingBossPokemonSendOutPositions.get(pokemonId);
    }

    /**
     * Order matters here. Repair tracking is cleared first. Data for the entity cleanup is
     * gathered while the battle still has its actors. The battle is ended, and the registry is
     * checked even if the battle had already ended.
     */
    static void stopPokemonBattleSafely(PokemonBattle battle, String context) {
        if (battle == null) return;

        UUID battleId = battle.getBattleId();
        clearBossStartupRepairTracking(battleId);
        boolean abortInitializingBossBattle = false;
        Set<UUID> abortCleanupPokemonIds = Collections.emptySet();
        MinecraftServer abortCleanupServer = null;

        if (!battle.getEnded()) {
            // A boss battle still in startup is closed with end() instead of stop(). Only in that
            // case are Pokémon ids and the server captured for the later entity sweep.
            abortInitializingBossBattle = isBossBattleStartupStillInitializing(battle);
            abortCleanupPokemonIds = abortInitializingBossBattle
                    ? collectBattleCleanupPokemonIds(battle)
                    : Collections.emptySet();
            abortCleanupServer = abortInitializingBossBattle ? resolveBattleServer(battle) : null;

            try {
                if (abortInitializingBossBattle) {
                    BattleTower.LOGGER.warn(
                            "[BossCleanup] Aborting initializing boss battle {} during {} before Cobblemon startup settled",
                            battleId,
                            context
                    );
                    battle.end();
                } else {
                    battle.stop();
                }
            } catch (Exception stopException) {
                BattleTower.LOGGER.warn(
                        "Failed to {} battle {} during {}. Falling back to end(): {}",
                        abortInitializingBossBattle ? "abort" : "stop",
                        battleId,
                        context,
                        stopException.getMessage()
                );

                // Whatever stop or abort did, end() is tried once more. A second failure is only
                // logged, because the registry check below still runs.
                try {
                    battle.end();
                } catch (Exception endException) {
                    BattleTower.LOGGER.error("Failed to end battle {} during {} after stop() fallback", battleId, context, endException);
                }
            }
        }

        ensureBattleRemovedFromRegistry(battle, context);
        if (abortInitializingBossBattle) {
            scheduleAbortInitializingBattleEntityCleanup(battleId, abortCleanupPokemonIds, abortCleanupServer);
        }
    }

    private static Set<UUID> collectBattleCleanupPokemonIds(PokemonBattle battle) {
        if (battle == null) return Collections.emptySet();

        Set<UUID> pokemonIds = new HashSet<>();
        for (BattleActor actor : battle.getActors()) {
            if (actor == null) continue;

            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                if (battlePokemon == null) continue;

                // Both the battle Pokémon id and its effected Pokémon id are added, since both may
                // name tracked entities. Null ids are skipped.
                if (battlePokemon.getUuid() != null) {
                    pokemonIds.add(battlePokemon.getUuid());
                }

                Pokemon effectedPokemon = battlePokemon.getEffectedPokemon();
                if (effectedPokemon != null && effectedPokemon.getUuid() != null) {
                    pokemonIds.add(effectedPokemon.getUuid());
                }
            }
        }

        return pokemonIds;
    }

    private static void scheduleAbortInitializingBattleEntityCleanup(UUID battleId, Set<UUID> cleanupPokemonIds,
                                                                     MinecraftServer server) {
        if (battleId == null || cleanupPokemonIds == null || cleanupPokemonIds.isEmpty() || server == null) {
            return;
        }

        // Cleanup runs once now and once more after 700 ms on the server thread, catching entities
        // that appear after the first pass.
        cleanupTrackedPokemon(battleId, cleanupPokemonIds, server);
        CompletableFuture.delayedExecutor(700L, TimeUnit.MILLISECONDS).execute(() -> {
            server.execute(() -> cleanupTrackedPokemon(battleId, cleanupPokemonIds, server));
        });
    }

    static void scheduleBossBattleEndVerification(MinecraftServer server, List<ServerPlayer> participants,
                                                  Set<UUID> endedBattleIds, String context) {
        if (server == null || endedBattleIds == null || endedBattleIds.isEmpty()) {
            return;
        }

        // Copies the caller's set so later changes to it do not affect the scheduled checks.
        // Participants are reduced to UUIDs and resolved again on each attempt.
        Set<UUID> battleIds = new HashSet<>(endedBattleIds);
        Set<UUID> playerIds = new HashSet<>();
        if (participants != null) {
            for (ServerPlayer participant : participants) {
                if (participant != null) {
                    playerIds.add(participant.getUUID());
                }
            }
        }

        // First check runs after 100 ms. Retries then follow every 200 ms, up to attempt 4, so the
        // last check is about 700 ms after scheduling.
        CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS).execute(() -> {
            runBossBattleEndVerification(server, battleIds, playerIds, context, 1);
        });
    }

    private static void runBossBattleEndVerification(MinecraftServer server, Set<UUID> endedBattleIds,
                                                     Set<UUID> playerIds, String context, int attempt) {
        if (server == null || endedBattleIds == null || endedBattleIds.isEmpty()) {
            return;
        }

        server.execute(() -> {
            Set<UUID> lingeringBattleIds = new HashSet<>();
            Set<PokemonBattle> battlesToClose = new HashSet<>();

            for (UUID battleId : endedBattleIds) {
                clearBossStartupRepairTracking(battleId);
                PokemonBattle lingeringBattle = BattleRegistry.getBattle(battleId);
                if (lingeringBattle != null) {
                    lingeringBattleIds.add(battleId);
                    battlesToClose.add(lingeringBattle);
                }
            }

            // A battle may still be reachable through a participating player even after lookup by
            // id fails. Only battles from the ended set are collected. The sets drop battles found
            // both ways.
            for (UUID playerId : playerIds) {
                PokemonBattle playerBattle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
                if (playerBattle != null && endedBattleIds.contains(playerBattle.getBattleId())) {
                    lingeringBattleIds.add(playerBattle.getBattleId());
                    battlesToClose.add(playerBattle);
                }
            }

            if (!lingeringBattleIds.isEmpty()) {
                BattleTower.LOGGER.warn(
                        "[BossCleanup] Lingering boss battles remained registered after {} (attempt {}/{}): {}",
                        context,
                        attempt,
                        4,
                        lingeringBattleIds
                );
            }

            // For each lingering battle: stop it, run tower cleanup, drop the id, then restore any
            // forced levels recorded for it.
            for (PokemonBattle lingeringBattle : battlesToClose) {
                UUID battleId = lingeringBattle.getBattleId();
                stopPokemonBattleSafely(lingeringBattle, context + " registry verification attempt " + attempt);
                BattleTower.cleanupBattle(battleId);
                unregisterBattleId(battleId);
                restoreForcedLevels(battleId, server);
            }

            // Every participant still online is resynced, whether or not anything lingered.
            for (UUID playerId : playerIds) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    NetworkHelper.sendDataToClient(player);
                }
            }

            boolean needsRetry = false;
            // Re-checked after closing, so a retry is scheduled only if something survived this
            // pass. After attempt 4 nothing more is scheduled.
            for (UUID battleId : endedBattleIds) {
                if (BattleRegistry.getBattle(battleId) != null) {
                    needsRetry = true;
                    break;
                }
            }

            if (!needsRetry) {
                for (UUID playerId : playerIds) {
                    PokemonBattle playerBattle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
                    if (playerBattle != null && endedBattleIds.contains(playerBattle.getBattleId())) {
                        needsRetry = true;
                        break;
                    }
                }
            }

            if (needsRetry && attempt < 4) {
                CompletableFuture.delayedExecutor(200L, TimeUnit.MILLISECONDS).execute(() -> {
                    runBossBattleEndVerification(server, endedBattleIds, playerIds, context, attempt + 1);
                });
            }
        });
    }

    private static void ensureBattleRemovedFromRegistry(PokemonBattle battle, String context) {
        if (battle == null) return;

        UUID battleId = battle.getBattleId();
        PokemonBattle registeredBattle = BattleRegistry.getBattle(battleId);
        if (registeredBattle == null) {
            return;
        }

        // end() is tried first. The entry is removed by reflection only if the battle is still
        // registered afterwards.
        if (!registeredBattle.getEnded()) {
            try {
                registeredBattle.end();
            } catch (Exception endException) {
                BattleTower.LOGGER.warn(
                        "Failed to end lingering battle {} during {}. Falling back to registry removal: {}",
                        battleId,
                        context,
                        endException.getMessage()
                );
            }

            registeredBattle = BattleRegistry.getBattle(battleId);
            if (registeredBattle == null) {
                return;
            }
        }

        forceRemoveBattleRegistryEntry(battleId, context);
    }

    private static void forceRemoveBattleRegistryEntry(UUID battleId, String context) {
        if (battleId == null || BattleRegistry.getBattle(battleId) == null) {
            return;
        }

        try {
            // Reaches into BattleRegistry's private battleMap field by name. If the field is
            // missing or is not a Map, an error is logged and the entry stays.
            Field battleMapField = BattleRegistry.class.getDeclaredField("battleMap");
            battleMapField.setAccessible(true);

            Object battleMapObject = battleMapField.get(BattleRegistry.INSTANCE);
            if (battleMapObject instanceof Map<?, ?> rawBattleMap) {
                @SuppressWarnings("unchecked")
                Map<UUID, ?> battleMap = (Map<UUID, ?>) rawBattleMap;
                Object removed = battleMap.remove(battleId);

                if (removed != null) {
                    BattleTower.LOGGER.warn(
                            "[BossCleanup] Force-removed lingering Cobblemon battle {} from BattleRegistry during {}",
                            battleId,
                            context
                    );
                }
                return;
            }

            BattleTower.LOGGER.error(
                    "Failed to force-remove lingering battle {} during {} because BattleRegistry.battleMap was not a Map",
                    battleId,
                    context
            );
        } catch (Exception reflectionException) {
            BattleTower.LOGGER.error(
                    "Failed to force-remove lingering battle {} during {}",
                    battleId,
                    context,
                    reflectionException
            );
        }
    }

    private static void unregisterBattleId(UUID battleId) {
        // Keeps the id and its arena while any remaining session still references this battle.
        boolean stillActive = activeSessions.values().stream().anyMatch(session -> session.battleId.equals(battleId));
        if (!stillActive) {
            activeBattleIds.remove(battleId);
            releaseArenaReservation(battleId);
        }
    }

    private static void reserveArena(UUID battleId, String arenaId) { // Marks the arena as occupied by the given battle.
        // A null or blank arena id reserves nothing. A battle holds at most one arena, and a new
        // call replaces the mapping.
        if (arenaId == null || arenaId.isBlank()) return;
        battleArenaByBattleId.put(battleId, arenaId);
        occupiedArenaIds.add(arenaId);
    }

    private static void releaseArenaReservation(UUID battleId) { // Frees the arena reserved for the given battle.
        String arenaId = battleArenaByBattleId.remove(battleId);
        if (arenaId != null) {
            occupiedArenaIds.remove(arenaId);
        }
    }

    public static void clearArenaReservations() { // Resets all arena reservations.
        battleArenaByBattleId.clear();
        occupiedArenaIds.clear();
    }

    private static boolean isAcademyPresent() {
        try {
            // Looks for a BattleFormat.copy overload with more than five parameters
            for (Method method : com.cobblemon.mod.common.battles.BattleFormat.class.getMethods()) {
                if (method.getName().equals("copy") && method.getParameterTypes().length > 5) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<UUID, Integer> applyForcedLevelFallback(ServerPlayer player, int forcedLevel) {
        Map<UUID, Integer> originalLevels = new HashMap<>();
        try {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            for (int i = 0; i < party.size(); i++) {
                Pokemon pokemon = party.get(i);
                if (pokemon != null) {
                    // The original level is stored before it is overwritten, so the snapshot can
                    // restore it. If an exception stops the loop, the map returned still holds
                    // every Pokémon changed so far.
                    originalLevels.put(pokemon.getUuid(), pokemon.getLevel());
                    pokemon.setLevel(forcedLevel);
                    pokemon.heal();
                }
            }
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to apply forced level fallback for {}", player.getName().getString(), e);
        }
        return originalLevels;
    }

    private static void recordForcedLevelSnapshot(UUID battleId, Map<UUID, Map<UUID, Integer>> snapshot) {
        // An empty snapshot is not stored, so restoring finds nothing for that battle. A second
        // snapshot for the same battle replaces the first.
        if (snapshot.isEmpty()) return;
        forcedLevelSnapshots.put(battleId, new ForcedLevelSnapshot(snapshot));
    }

    static void capturePhase1Teams(PokemonBattle battle, MinecraftServer server) {
        if (battle == null || server == null) return;

        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof PlayerBattleActor playerActor)) continue;
            BattleTowerSession session = activeSessions.get(playerActor.getUuid());
            // Only players in a boss encounter on a two-phase boss floor get their phase 1 team
            // captured.
            if (session == null || !session.bossEncounter || !BossBattleTeams.isTwoPhaseBossFloor(session.floor)) {
                continue;
            }
            capturePhase1TeamForActor(playerActor, server);
        }
    }

    static void capturePhase1TeamForPlayer(PokemonBattle battle, UUID playerId, MinecraftServer server) {
        if (battle == null || playerId == null || server == null) return;

        // Unlike capturePhase1Teams, this skips the boss and floor checks and stops at the first
        // actor matching the player.
        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof PlayerBattleActor playerActor)) continue;
            if (!playerId.equals(playerActor.getUuid())) continue;
            capturePhase1TeamForActor(playerActor, server);
            return;
        }
    }

}
