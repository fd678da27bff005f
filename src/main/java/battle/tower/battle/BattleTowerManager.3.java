package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.platform.NetworkHelper;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BattleTowerManager {

    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();
    private static final Set<UUID> activeBattleIds = new HashSet<>();

    /**
     * Tracks players who still need to enter their opening boss-arena battle.
     */
    private static final Set<UUID> pendingBossArenaStartPlayers =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    private static final Set<UUID> BOSS_PHASE2_PENDING = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Set<UUID>> BOSS_PHASE2_GROUPS = new java.util.concurrent.ConcurrentHashMap<>();

    private record TerminalOrigin(
        ResourceKey<Level> dimension,
        BlockPos terminalPos,
        Vec3 returnPos,
        float returnYaw,
        float returnPitch
) {}
    private static BattleTowerSession completeBossBattleStartup(List<ServerPlayer> participants,
                                                     List<TerminalOrigin> participantOrigins,
                                                     int requiredPlayers,
                                                     int currentFloor,
                                                     int forcedLevel,
                                                     String selectedArenaId,
                                                     boolean teleportedToArena,
                                                     BlockPos bossSpawnPos,
                                                     List<BlockPos> arenaParticipantPositions) {
        // participantOrigins is matched to participants by index, so a size mismatch is refused
        // outright.
        if (participants == null || participants.isEmpty() || participantOrigins == null || participantOrigins.size() != participants.size()) {
            return null;
        }

        // The first participant is the host: the boss spawns in the host's level and server-wide
        // broadcasts use the host's server.
        ServerPlayer host = participants.get(0);
        if (host == null || host.isRemoved() || host.getServer() == null) {
            return null;
        }

        String bossSpecies = BossBattleTeams.getBossSpeciesForFloor(currentFloor);
        String bossName = BossBattleTeams.getBossNameForSpecies(bossSpecies);
        Pokemon worldBossPokemon = BossBattleTeams.getBossForSpecies(bossSpecies, currentFloor);
        // A forced level only applies within 1..100; zero, negative or larger values keep the
        // boss's own level. The same range check gates the format copy and the player team levels.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            worldBossPokemon.setLevel(forcedLevel);
            worldBossPokemon.heal();
        }
        com.cobblemon.mod.common.battles.BattleFormat bossBattleFormat = com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES();
        if (forcedLevel > 0 && forcedLevel <= 100) {
            bossBattleFormat = copyBattleFormatWithLevel(bossBattleFormat, forcedLevel);
        }

        ServerLevel bossLevel = (ServerLevel) host.level();
        PokemonEntity bossEntity = new PokemonEntity(bossLevel, worldBossPokemon, CobblemonEntities.POKEMON);

        // Hold the boss in place: invulnerable and without AI; flyers hover above the spawn point without gravity.
        boolean bossShouldFly = bossEntity.canFly();
        double bossSpawnX = bossSpawnPos.getX() + 0.5;
        // Flyers spawn two blocks higher and are centred on the block, e.g. spawn (10, 64, -5)
        // gives (10.5, 66.0, -4.5).
        double bossSpawnY = bossSpawnPos.getY() + (bossShouldFly ? 2.0 : 0.0);
        double bossSpawnZ = bossSpawnPos.getZ() + 0.5;
        bossEntity.setPos(bossSpawnX, bossSpawnY, bossSpawnZ);
        bossEntity.setInvulnerable(true);
        bossEntity.setNoAi(true);
        if (bossShouldFly) {
            bossEntity.setFlying(true);
            bossEntity.setNoGravity(true);
            bossEntity.getEntityData().set(PokemonEntity.getPOSE_TYPE(), com.cobblemon.mod.common.entity.PoseType.HOVER);
        } else {
            bossEntity.setFlying(false);
            bossEntity.setNoGravity(false);
            bossEntity.getEntityData().set(PokemonEntity.getPOSE_TYPE(), com.cobblemon.mod.common.entity.PoseType.STAND);
        }
        bossEntity.setPersistenceRequired();
        // Clear the entity-side drop table of the world boss.
        bossEntity.setDrops(new DropTable());
        bossEntity.setCustomName(Component.literal(bossName));
        bossEntity.setCustomNameVisible(true);
        bossLevel.addFreshEntity(bossEntity);

        // Cosmetic presentation of the world-side boss.
        applyBossVisualGlow(bossEntity);
        orientBossTowardPlayers(bossEntity, participants);
        applyBossSpawnShockwave(bossLevel, new Vec3(bossSpawnX, bossSpawnY, bossSpawnZ), participants);

        worldBossPokemon.setCurrentHealth(worldBossPokemon.getMaxHealth());
        float baseEntityHp = worldBossPokemon.getMaxHealth();
        // Shared pool across all player battles, e.g. max HP 300 with a multiplier of 3 gives 900.
        // baseEntityHp keeps the unscaled value.
        float sharedMaxHp = baseEntityHp * BossBattleTeams.getBossHpMultiplier(currentFloor);
        BossInstance bossInstance = new BossInstance(currentFloor, bossName, sharedMaxHp, baseEntityHp, participants, bossEntity);

        // Start the idle aura loop around the boss.
        ensureBossWorldAuraLoop(bossEntity);

        Component announcement = Component.literal("A " + bossName + " appears! Defeat it together!")
            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        for (ServerPlayer participant : participants) {
            if (participant != null && !participant.isRemoved()) {
                participant.sendSystemMessage(announcement);
            }
        }

        // Capture final copies for inner lambda
        final String finalSelectedArenaId = selectedArenaId;
        final boolean finalTeleportedToArena = teleportedToArena;
        final BlockPos finalBossSpawnPos = bossSpawnPos;
        // Copied, so arenaParticipantPositions must be non-null even when teleportedToArena is
        // false.
        final List<BlockPos> finalArenaParticipantPositions = new ArrayList<>(arenaParticipantPositions);
        final boolean isPhaseBossPhase1 = BossBattleTeams.isTwoPhaseBossPhase1(currentFloor, bossSpecies);

        int minPerPlayer = getBossPartyMinRequired(requiredPlayers);
        int maxPerPlayer = getBossPartyCap(requiredPlayers);
        BattleTowerSession firstSession = null;
        int startedCount = 0;
        List<PokemonBattle> startedBattles = new ArrayList<>();

        // Index i addresses participants, participantOrigins and the arena positions together;
        // reordering any one list breaks that pairing.
        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer participant = participants.get(i);
            if (participant == null || participant.isRemoved()) {
                continue;
            }

            TerminalOrigin origin = participantOrigins.get(i);

            Vec3 arenaStandPos = null;
            // An arena stand position exists only when the group was teleported and this index has
            // a non-null position; without it no send-out repositioning happens.
            if (finalTeleportedToArena && i < finalArenaParticipantPositions.size() && finalArenaParticipantPositions.get(i) != null) {
                BlockPos playerArenaPos = finalArenaParticipantPositions.get(i);
                arenaStandPos = new Vec3(playerArenaPos.getX() + 0.5, playerArenaPos.getY(), playerArenaPos.getZ() + 0.5);
            }

            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(participant);
            List<BattlePokemon> battleTeam = new ArrayList<>();
            for (int slot = 0; slot < party.size(); slot++) {
                Pokemon p = party.get(slot);
                if (p != null && !p.isFainted()) {
                    BattlePokemon battlePokemon = BattlePokemon.Companion.safeCopyOf(p);
                    preserveBattleCloneOwnership(p, battlePokemon);
                    if (forcedLevel > 0 && forcedLevel <= 100) {
                        battlePokemon.getEffectedPokemon().setLevel(forcedLevel);
                        battlePokemon.getEffectedPokemon().heal();
                    }
                    battleTeam.add(battlePokemon);
                }
            }

            // Only non-fainted party members count. A player outside [minPerPlayer, maxPerPlayer]
            // is skipped, which makes the group start fail below.
            if (battleTeam.size() < minPerPlayer || battleTeam.size() > maxPerPlayer) {
                BattleTower.LOGGER.error("Player {} does not satisfy boss party requirements: usable={} required=[{}, {}]",
                        participant.getName().getString(), battleTeam.size(), minPerPlayer, maxPerPlayer);
                continue;
            }

            // One boss battle clone per player.
            BattlePokemon bossBattlePokemon = createBossBattlePokemon(worldBossPokemon, bossEntity, participant.getServer(), "phase1");
            if (bossBattlePokemon == null) {
                BattleTower.LOGGER.error("Failed to create phase-1 boss battle clone for player {}",
                        participant.getName().getString());
                continue;
            }

            if (arenaStandPos != null && !battleTeam.isEmpty()) {
                seedPendingBossStartPositions(participant.getServer(), participant.getUUID(), arenaStandPos,
                        battleTeam.getFirst(), worldBossPokemon.getUuid(), bossBattlePokemon, bossSpawnPos);
            }

            PlayerBattleActor playerActor = new PlayerBattleActor(participant.getUUID(), battleTeam);
            // The boss actor's flee distance is five times the configured default.
            PokemonBattleActor wildActor = new PokemonBattleActor(
                    worldBossPokemon.getUuid(),
                    bossBattlePokemon,
                    Cobblemon.config.getDefaultFleeDistance() * 5.0F,
                    createBossWildBattleAI(currentFloor)
            );

            // Registered before the battle starts; every failure path below clears it again with
            // clearPendingBossOpeningAiTracking, so no opening-AI entry outlives a battle that
            // never began.
            registerPendingBossOpeningAiActor(worldBossPokemon.getUuid());
            BattleStartResult startResult;
            try {
                // startBattle is looked up by its exact signature and invoked on
                // BattleRegistry.INSTANCE, or on null when it is static, so either form of the
                // method works.
                Method startBattleMethod = BattleRegistry.class.getMethod("startBattle",
                        com.cobblemon.mod.common.battles.BattleFormat.class,
                        BattleSide.class,
                        BattleSide.class,
                        boolean.class);
                boolean isStatic = Modifier.isStatic(startBattleMethod.getModifiers());
                Object receiver = isStatic ? null : BattleRegistry.INSTANCE;
                startResult = (BattleStartResult) startBattleMethod.invoke(receiver,
                        bossBattleFormat,
                        new BattleSide(playerActor),
                        new BattleSide(wildActor),
                        true);
            } catch (Exception e) {
                clearPendingBossOpeningAiTracking(null, worldBossPokemon.getUuid());
                BattleTower.LOGGER.error("Failed to invoke BattleRegistry.startBattle via reflection", e);
                continue;
            }

            if (startResult instanceof SuccessfulBattleStart successResult) {
                UUID battleId = successResult.getBattle().getBattleId();
                PokemonBattle battle = successResult.getBattle();
                registerPendingBossOpeningAiBattle(battleId, worldBossPokemon.getUuid());
                startedBattles.add(battle);
                
                // Reposition immediately and schedule a stabilization pass
                if (arenaStandPos != null) {
                    applyBossArenaSendOutPositions(battle, participant.serverLevel(), arenaStandPos, finalBossSpawnPos);
                    scheduleBossArenaEntityStabilization(
                        participant.getServer(),
                        battle,
                        battleTeam.getFirst().getEffectedPokemon().getUuid(),
                        arenaStandPos,
                        bossBattlePokemon.getEffectedPokemon().getUuid(),
                        worldBossPokemon.getUuid(),
                        finalBossSpawnPos
                    );
                }

                bossInstance.addBattle(battleId, battle);
                BattleTower.trackBattle(battleId);
                BattleTower.registerBattleMode(battleId, BattleSettings.BattleMode.BOSS.name());
                BattleTower.trackPokemon(worldBossPokemon.getUuid());
                BattleTower.registerBattleGimmicks(battleId, currentFloor);
                activeBattleIds.add(battleId);

                for (BattlePokemon bp : battleTeam) {
                    BattleTower.trackPokemon(bp.getEffectedPokemon().getUuid());
                }

                // Each session stores the shared boss Pokemon.
                BattleTowerSession session = new BattleTowerSession(
                    battleId,
                    participant.getUUID(),
                    currentFloor,
                        new Pokemon[]{worldBossPokemon}, // Shared boss pokemon reference
                        null,
                        null,
                        finalSelectedArenaId,
                        origin.dimension(),
                        origin.returnPos(),
                        origin.returnYaw(),
                        origin.returnPitch(),
                        finalTeleportedToArena,
                        true
                );

                for (BattlePokemon bp : battleTeam) {
                    session.trackedPokemon.add(bp.getEffectedPokemon().getUuid());
                }
                activeSessions.put(participant.getUUID(), session);

                ActivePlayerTracker.updateSession(participant.getUUID(), participant.getName().getString(), currentFloor, "BOSS");
                registerBossStartupRepair(participant.getServer(), battle, participant, "phase1");
                startedCount++;
                if (firstSession == null) {
                    firstSession = session;
                }
            } else {
                clearPendingBossOpeningAiTracking(null, worldBossPokemon.getUuid());
                BattleTower.LOGGER.error("Failed to start boss battle for player {}", participant.getName().getString());
            }
        }

        // All-or-nothing start: any participant skipped above (removed, bad party size, missing
        // boss clone, failed start) leaves startedCount short, so the whole encounter is torn down
        // for everyone. A null entry in participants always lands here.
        if (startedCount != participants.size() || firstSession == null) {
            bossInstance.abortStartup();

            for (int i = 0; i < participants.size(); i++) {
                ServerPlayer participant = participants.get(i);
                if (participant == null) {
                    continue;
                }

                activeSessions.remove(participant.getUUID());
                ActivePlayerTracker.removeSession(participant.getUUID());

                // Players are sent back to their terminal only if the startup had teleported them
                // to the arena.
                if (finalTeleportedToArena && !participant.isRemoved()) {
                    teleportPlayerToTerminal(participant, participantOrigins.get(i));
                }
                if (!participant.isRemoved()) {
                    participant.sendSystemMessage(TranslationHelper.translate("error.failed_battle").withStyle(ChatFormatting.RED));
                }
            }
            broadcastActivePlayersToAll(host.getServer());
            return null;
        }

        // Schedule the opening Gigantamax once every participant's battle has started.
        scheduleOpeningBossGigantamax(host.getServer(), worldBossPokemon, bossEntity, participants, startedBattles);

        // Runs once for the whole group. A loss sends every present participant to onBattleLoss. A
        // phase-1 win of a two-phase boss starts phase 2. Only a final-phase win calls
        // onBattleWin.
        bossInstance.setOnEnd(playersWon -> {
            if (!playersWon) {
                for (ServerPlayer participant : participants) {
                    if (participant != null && !participant.isRemoved()) {
                        onBattleLoss(participant);
                    }
                }
                return;
            }

            if (isPhaseBossPhase1) {
                // Mark the group as pending phase 2 before the transition.
                Set<UUID> phase2Group = new HashSet<>();
                for (ServerPlayer participant : participants) {
                    if (participant != null && !participant.isRemoved()) {
                        BOSS_PHASE2_PENDING.add(participant.getUUID());
                        phase2Group.add(participant.getUUID());
                    }
                }
                if (!phase2Group.isEmpty()) {
                    Set<UUID> groupSnapshot = Set.copyOf(phase2Group);
                    for (UUID participantId : groupSnapshot) {
                        BOSS_PHASE2_GROUPS.put(participantId, groupSnapshot);
                    }
                }
                triggerBossPhase2(currentFloor, participants, participantOrigins, finalSelectedArenaId,
                        finalTeleportedToArena, finalBossSpawnPos, host.getServer(), bossInstance);
                return;
            }

            // Players won the final phase.
            for (ServerPlayer participant : participants) {
                if (participant != null && !participant.isRemoved()) {
                    onBattleWin(participant);
                }
            }
        });

        // The arena is reserved under the first session's battle id only.
        reserveArena(firstSession.battleId, selectedArenaId);
        if (isPhaseBossPhase1) {
            String phase1MusicEventId = BossBattleTeams.getPhase1MusicEventId(currentFloor);
            for (ServerPlayer participant : participants) {
                if (participant == null || participant.isRemoved()) {
                    continue;
                }

                // Phase-1 music is sent only when the floor yields a non-blank event id.
                if (phase1MusicEventId != null && !phase1MusicEventId.isBlank()) {
                    BattleTowerNetwork.sendToPlayer(participant, new BattleTowerNetwork.BossPhaseMusicPayload(phase1MusicEventId));
                }
                if (BossBattleTeams.usesGiratinaPhasePresentation(currentFloor)) {
                    BattleTowerNetwork.sendToPlayer(participant, new BattleTowerNetwork.GiratinaPhase1Payload());
                }
            }
        }
        broadcastActivePlayersToAll(host.getServer());
        return firstSession;
    }
    private static void preparePlayerForBattleStart(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        cleanupStaleBattleState(player);
    }

    /**
     * Repairs leftovers before a new start: pending flags with no session or battle, sessions
     * whose battle is gone, and registry battles nothing tracks.
     */
    private static void cleanupStaleBattleState(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        UUID playerId = player.getUUID();
        BattleTowerSession session = activeSessions.get(playerId);
        PokemonBattle registryBattle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);

        // Clear a leftover pending boss-arena flag when the player has neither a session nor a battle.
        if (pendingBossArenaStartPlayers.contains(playerId) && session == null && registryBattle == null) {
            BattleTower.LOGGER.warn("Clearing stale pending boss startup flag for {}", player.getName().getString());
            pendingBossArenaStartPlayers.remove(playerId);
        }

        // A session is stale when the registry has no battle for the player, that battle has
        // ended, or it carries a different id. Cleanup changes both maps, so session and
        // registryBattle are read again afterwards.
        if (session != null && (registryBattle == null || registryBattle.getEnded() || !session.battleId.equals(registryBattle.getBattleId()))) {
            BattleTower.LOGGER.warn("Cleaning stale Battle Tower session for {} battle {}",
                    player.getName().getString(), session.battleId);
            cleanupDetachedSession(player, session);
            session = activeSessions.get(playerId);
            registryBattle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
        }

        if (registryBattle == null) {
            return;
        }

        // A live registry battle that matches the tracked session is left running; any other
        // battle is force-closed below.
        boolean trackedSessionMatches = session != null && registryBattle.getBattleId().equals(session.battleId);
        if (trackedSessionMatches) {
            return;
        }

        BattleTower.LOGGER.warn("Force-closing untracked Battle Tower battle {} for {}",
                registryBattle.getBattleId(), player.getName().getString());
        // The battle is stopped before its tracking is cleared and forced levels are restored; the
        // client resync comes last so it sees the final state.
        stopPokemonBattleSafely(registryBattle, "stale pre-start cleanup");
        BattleTower.cleanupBattle(registryBattle.getBattleId());
        unregisterBattleId(registryBattle.getBattleId());
        restoreForcedLevels(registryBattle.getBattleId(), player.getServer());
        NetworkHelper.sendDataToClient(player);
    }

    /**
     * Removes the player's session and pending flag first, then tears down the battle state,
     * entities and tracked Pokemon. Finally the player is returned to the terminal and the client
     * is resynced.
     */
    private static void cleanupDetachedSession(ServerPlayer player, BattleTowerSession session) {
        if (player == null || session == null) {
            return;
        }

        activeSessions.remove(player.getUUID());
        pendingBossArenaStartPlayers.remove(player.getUUID());
        unregisterBattleId(session.battleId);
        if (session.bossEncounter) {
            clearBossPhaseVisuals(player, session.floor, "stale cleanup");
        }
        restoreForcedLevels(session.battleId, player.getServer());
        BattleTower.cleanupBattle(session.battleId);
        cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());

        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }

        returnPlayerToTerminalIfNeeded(player, session);
        ActivePlayerTracker.removeSession(player.getUUID());
        NetworkHelper.sendDataToClient(player);
    }
}
