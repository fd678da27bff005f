package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BattleTowerManager {
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();
    private static final Set<UUID> activeBattleIds = new HashSet<>();
    // Phase-2 boss transitions keyed by player UUID.
    private static final Set<UUID> BOSS_PHASE2_PENDING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<UUID, Set<UUID>> BOSS_PHASE2_GROUPS = new ConcurrentHashMap<>();
    // Preserved phase-2 team per player.
    private static final Map<UUID, List<BattlePokemon>> BOSS_PHASE2_TEAMS = new ConcurrentHashMap<>();
    // UUID of the player's active Pokémon at the transition; it is sent out first in phase 2.
    private static final Map<UUID, UUID> BOSS_PHASE2_ACTIVE_POKEMON = new ConcurrentHashMap<>();

    private static final Set<UUID> BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private record TerminalOrigin(
        net.minecraft.resources.ResourceKey<Level> dimension,
        BlockPos terminalPos,
        Vec3 returnPos,
        float returnYaw,
        float returnPitch
    ) {}

    /**
     * Moves a boss floor from phase 1 into phase 2 for every participant. The transition is
     * all-or-nothing: a participant who is gone, or a battle that fails to start, cancels or
     * unwinds it for the whole group. participantOrigins must be index-aligned with participants.
     */
    private static void startBossPhase2Battle(int floor, List<ServerPlayer> participants, List<TerminalOrigin> participantOrigins, String arenaId, boolean teleportedToArena, BlockPos bossSpawnPos, MinecraftServer server, BossInstance phase1BossInstance) {
        // Resolve the phase-2 species for this floor.
        String phase2Species = BossBattleTeams.getPhase2SpeciesForFloor(floor);
        if (phase2Species == null || phase2Species.isBlank()) {
            cancelPendingPhaseBossTransition(getPhase2ParticipantIds(participants), null, server);
            return;
        }

        List<ServerPlayer> liveParticipants = new ArrayList<>();
        List<TerminalOrigin> liveOrigins = new ArrayList<>();
        // liveOrigins is filled in the same loop as liveParticipants so that index i still pairs
        // each player with their own terminal origin.
        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer p = participants.get(i);
            if (p == null || p.isRemoved() || server.getPlayerList().getPlayer(p.getUUID()) == null) {
                continue;
            }
            liveParticipants.add(p);
            liveOrigins.add(participantOrigins.get(i));
        }

        // Any missing participant cancels the whole transition. Only the first disconnected
        // player's UUID is reported, and only a non-null entry can be reported.
        if (liveParticipants.size() != participants.size()) {
            UUID disconnectedPlayerId = null;
            for (ServerPlayer participant : participants) {
                if (participant != null && (participant.isRemoved() || server.getPlayerList().getPlayer(participant.getUUID()) == null)) {
                    disconnectedPlayerId = participant.getUUID();
                    break;
                }
            }
            cancelPendingPhaseBossTransition(getPhase2ParticipantIds(participants), disconnectedPlayerId, server);
            return;
        }

        // The host is the first live participant, and the host's level mode decides the forced
        // level for everyone.
        ServerPlayer host = liveParticipants.get(0);
        PlayerTowerData hostData = TowerDataManager.getPlayerData(host.getUUID());
        BattleSettings settings = hostData.getBattleSettings();
        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;
        // Reusing the phase-1 entity needs the floor flag plus a live entity that still holds a
        // Pokemon. Otherwise a fresh phase-2 Pokemon and entity are built and the old entity is
        // discarded.
        boolean reuseExistingBossEntity = BossBattleTeams.preservesEntityDuringPhaseTransition(floor)
            && phase1BossInstance != null
            && phase1BossInstance.getBossEntity() != null
            && !phase1BossInstance.getBossEntity().isRemoved()
            && phase1BossInstance.getBossEntity().getPokemon() != null;

        // A LinkedHashSet cleans each phase-1 battle id once, in the order the players are listed,
        // even when several sessions carry the same id.
        Set<UUID> phase1BattleIds = new java.util.LinkedHashSet<>();
        for (ServerPlayer p : liveParticipants) {
            // Phase-1 sessions and pending-transition markers are dropped for every live player
            // before the phase-1 battles are torn down.
            BattleTowerSession phase1Session = activeSessions.remove(p.getUUID());
            if (phase1Session != null) {
                phase1BattleIds.add(phase1Session.battleId);
            }
            BOSS_PHASE2_PENDING.remove(p.getUUID());
            BOSS_PHASE2_GROUPS.remove(p.getUUID());
            BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS.remove(p.getUUID());
        }

        // Fully clean up phase-1 battles before creating the phase-2 entity / pokemon.
        for (UUID phase1BattleId : phase1BattleIds) {
            unregisterBattleId(phase1BattleId);
            restoreForcedLevels(phase1BattleId, server);
            BattleTower.cleanupBattle(phase1BattleId);
        }

        PokemonEntity bossEntity;
        Pokemon phase2Pokemon;
        if (reuseExistingBossEntity) {
            bossEntity = phase1BossInstance.getBossEntity();
            phase2Pokemon = bossEntity.getPokemon();
            if (!BossBattleTeams.applyPhase2BossConfigToExistingPokemon(floor, phase2Pokemon)) {
                cancelPendingPhaseBossTransition(getPhase2ParticipantIds(participants), null, server);
                return;
            }
        } else {
            if (phase1BossInstance != null) {
                phase1BossInstance.discardBossEntityForPhaseTransition();
            }
            // Build a fresh phase-2 Pokemon from the floor's boss configuration.
            phase2Pokemon = BossBattleTeams.createPhase2BossForFloor(floor);
            // Forced levels apply only in the range 1 to 100. A value of 0 means the level mode is
            // not forced.
            if (forcedLevel > 0 && forcedLevel <= 100) {
                phase2Pokemon.setLevel(forcedLevel);
                phase2Pokemon.heal();
            }

            ServerLevel bossLevel = (ServerLevel) host.level();
            bossEntity = new PokemonEntity(bossLevel, phase2Pokemon, CobblemonEntities.POKEMON);
        }

        if (forcedLevel > 0 && forcedLevel <= 100) {
            phase2Pokemon.setLevel(forcedLevel);
        }

        // A reused Pokemon still carries phase-1 damage, so it is healed and its HP set to the
        // maximum.
        if (reuseExistingBossEntity) {
            phase2Pokemon.heal();
            phase2Pokemon.setCurrentHealth(phase2Pokemon.getMaxHealth());
        }

        // With a forced level, the singles format is copied with that level so the battle uses it
        // too.
        com.cobblemon.mod.common.battles.BattleFormat bossBattleFormat = com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES();
        if (forcedLevel > 0 && forcedLevel <= 100) {
            bossBattleFormat = copyBattleFormatWithLevel(bossBattleFormat, forcedLevel);
        }

        ServerLevel bossLevel = (ServerLevel) host.level();

        boolean bossShouldFly = bossEntity.canFly();
        // Centres the boss on the block and lifts flyers two blocks. For example, spawn block (10,
        // 64, -3) gives (10.5, 66.0, -2.5) for a flyer and (10.5, 64.0, -2.5) otherwise.
        double bossSpawnX = bossSpawnPos.getX() + 0.5;
        double bossSpawnY = bossSpawnPos.getY() + (bossShouldFly ? 2.0 : 0.0);
        double bossSpawnZ = bossSpawnPos.getZ() + 0.5;
        bossEntity.setPos(bossSpawnX, bossSpawnY, bossSpawnZ);
        // Invulnerable with no AI, the boss stays a fixed arena figure. The empty drop table below
        // means it drops nothing.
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
        bossEntity.setDrops(new DropTable());
        // Use the config-resolved phase-2 species name for nameplate and announcements.
        String bossName = BossBattleTeams.getBossNameForSpecies(phase2Species);
        bossEntity.setCustomName(Component.literal(bossName));
        bossEntity.setCustomNameVisible(true);
        // A reused entity is already in the level; only a freshly built one is added and gets the
        // spawn shockwave.
        if (!reuseExistingBossEntity) {
            bossLevel.addFreshEntity(bossEntity);
        }
        applyBossVisualGlow(bossEntity);
        orientBossTowardPlayers(bossEntity, liveParticipants);
        if (!reuseExistingBossEntity) {
            applyBossSpawnShockwave(bossLevel, new Vec3(bossSpawnX, bossSpawnY, bossSpawnZ), liveParticipants);
        }

        // Full heal before phase-2 battle so the fight starts clean.
        phase2Pokemon.setCurrentHealth(phase2Pokemon.getMaxHealth());
        float baseEntityHp = phase2Pokemon.getMaxHealth();
        // Shared HP pool is the entity's max HP times the floor multiplier. For example, 300 max
        // HP with a multiplier of 2.5 gives a pool of 750.
        float sharedMaxHp = baseEntityHp * BossBattleTeams.getBossHpMultiplier(floor);

        BossInstance bossInstance = new BossInstance(floor, bossName, sharedMaxHp, baseEntityHp, liveParticipants, bossEntity);
        ensureBossWorldAuraLoop(bossEntity);

        Component announcement = Component.literal(BossBattleTeams.getPhase2Announcement(floor, bossName))
            .withStyle(new net.minecraft.ChatFormatting[]{BossBattleTeams.usesGiratinaPhasePresentation(floor) ? net.minecraft.ChatFormatting.DARK_PURPLE : net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD});

        for (ServerPlayer p : liveParticipants) {
            if (!p.isRemoved()) {
                p.sendSystemMessage(announcement);
            }
        }

        String finalArenaId = arenaId;
        BattleTowerSession firstSession = null;
        int startedCount = 0;
        List<PokemonBattle> startedBattles = new ArrayList<>();
        getBossPartyMinRequired(liveParticipants.size());
        int maxPerPlayer = getBossPartyCap(liveParticipants.size());
        for (int i = 0; i < liveParticipants.size(); i++) {
            ServerPlayer participant = liveParticipants.get(i);
            TerminalOrigin origin = liveOrigins.get(i);
            List<BattlePokemon> battleTeam = new ArrayList<>();

            // Preserved team and active-Pokémon entries are removed as they are read, so each is
            // consumed at most once per transition.
            List<BattlePokemon> transitionTeam = BOSS_PHASE2_TEAMS.remove(participant.getUUID());
            UUID activeTransitionPokemonUuid = BOSS_PHASE2_ACTIVE_POKEMON.remove(participant.getUUID());
            if (transitionTeam != null && !transitionTeam.isEmpty()) {
                if (activeTransitionPokemonUuid != null) {
                    // Moves the Pokémon that was active at the transition to the front so it is
                    // sent out first. List.sort is stable, so the rest keep their preserved order.
                    transitionTeam.sort((a, b) -> {
                        boolean aIsActive = activeTransitionPokemonUuid.equals(a.getUuid());
                        boolean bIsActive = activeTransitionPokemonUuid.equals(b.getUuid());
                        if (aIsActive == bIsActive) {
                            return 0;
                        }
                        return aIsActive ? -1 : 1;
                    });
                }
                battleTeam.addAll(createRestoredPhase2BattleTeam(transitionTeam, server));
            } else {
                // Log missing phase-2 team data instead of silently rebuilding from the player's current party
                BattleTower.LOGGER.error("Missing preserved phase-2 team for player {}; refusing to rebuild from party", participant.getName().getString());
            }

            // Each party must hold between 1 and maxPerPlayer usable Pokémon. The player is
            // skipped otherwise, which later aborts the whole startup.
            if (battleTeam.isEmpty() || battleTeam.size() > maxPerPlayer) {
                BattleTower.LOGGER.error("Player {} does not satisfy Phase 2 party requirements: usable={} allowed=[1, {}]", participant.getName().getString(), battleTeam.size(), maxPerPlayer);
                continue;
            }
            // A null stand position means no teleport happened, so no arena start positions or
            // stabilization are applied.
            Vec3 arenaStandPos = teleportedToArena ? participant.position() : null;

            // Create a shared boss clone per player so every party fights the same Phase 2 species.
            BattlePokemon bossBattlePokemon = createBossBattlePokemon(phase2Pokemon, bossEntity, participant.getServer(), "phase2");
            if (bossBattlePokemon == null) {
                BattleTower.LOGGER.error("Failed to create phase-2 boss battle clone for player {}", participant.getName().getString());
                continue;
            }
            if (arenaStandPos != null && !battleTeam.isEmpty()) {
                seedPendingBossStartPositions(participant.getServer(), participant.getUUID(), arenaStandPos, battleTeam.getFirst(), phase2Pokemon.getUuid(), bossBattlePokemon, bossSpawnPos);
            }

            PlayerBattleActor playerActor = new PlayerBattleActor(participant.getUUID(), battleTeam);
            // The boss actor's flee distance is five times the configured default.
            PokemonBattleActor wildActor = new PokemonBattleActor(phase2Pokemon.getUuid(), bossBattlePokemon, Cobblemon.config.getDefaultFleeDistance() * 5.0f, createBossWildBattleAI(floor));
            // The opening-AI actor is registered before the start attempt. Both failure branches
            // clear it so no stale entry is left for the boss UUID.
            registerPendingBossOpeningAiActor(phase2Pokemon.getUuid());

            BattleStartResult startResult;
            try {
                // startBattle is looked up reflectively and called statically or on
                // BattleRegistry.INSTANCE, whichever the method is. Any exception is handled like
                // a failed start for this player only.
                var startBattleMethod = BattleRegistry.class.getMethod(
                    "startBattle",
                    com.cobblemon.mod.common.battles.BattleFormat.class,
                    com.cobblemon.mod.common.battles.BattleSide.class,
                    com.cobblemon.mod.common.battles.BattleSide.class,
                    boolean.class
                );
                Object receiver = java.lang.reflect.Modifier.isStatic(startBattleMethod.getModifiers()) ? null : BattleRegistry.INSTANCE;
                startResult = (BattleStartResult) startBattleMethod.invoke(receiver, bossBattleFormat, new com.cobblemon.mod.common.battles.BattleSide(playerActor), new com.cobblemon.mod.common.battles.BattleSide(wildActor), true);
            } catch (Exception e) {
                clearPendingBossOpeningAiTracking(null, phase2Pokemon.getUuid());
                BattleTower.LOGGER.error("Failed to start phase-2 battle for player {}", participant.getName().getString(), e);
                continue;
            }

            if (startResult instanceof SuccessfulBattleStart successResult) {
                UUID battleId = successResult.getBattle().getBattleId();
                PokemonBattle battle = successResult.getBattle();
                registerPendingBossOpeningAiBattle(battleId, phase2Pokemon.getUuid());
                if (arenaStandPos != null) {
                    applyBossArenaSendOutPositions(battle, participant.serverLevel(), arenaStandPos, bossSpawnPos);
                    scheduleBossArenaEntityStabilization(participant.getServer(), battle, battleTeam.getFirst().getEffectedPokemon().getUuid(), arenaStandPos, bossBattlePokemon.getEffectedPokemon().getUuid(), phase2Pokemon.getUuid(), bossSpawnPos);
                }
                bossInstance.addBattle(battleId, battle);

                BattleTower.trackBattle(battleId);
                BattleTower.registerBattleMode(battleId, BattleSettings.BattleMode.BOSS.name());
                BattleTower.trackPokemon(phase2Pokemon.getUuid());
                BattleTower.registerBattleGimmicks(battleId, floor);
                activeBattleIds.add(battleId);

                for (BattlePokemon bp : battleTeam) {
                    BattleTower.trackPokemon(bp.getEffectedPokemon().getUuid());
                }

                BattleTowerSession session = new BattleTowerSession(
                    battleId,
                    participant.getUUID(),
                    floor,
                    new Pokemon[]{phase2Pokemon},
                    null,
                    null,
                    finalArenaId,
                    origin.dimension(),
                    origin.returnPos(),
                    origin.returnYaw(),
                    origin.returnPitch(),
                    teleportedToArena,
                    true
                );

                for (BattlePokemon bp : battleTeam) {
                    session.trackedPokemon.add(bp.getEffectedPokemon().getUuid());
                }

                activeSessions.put(participant.getUUID(), session);
                ActivePlayerTracker.updateSession(participant.getUUID(), participant.getName().getString(), floor, "BOSS");

                registerBossStartupRepair(participant.getServer(), battle, participant, "phase2");
                startedBattles.add(battle);
                startedCount++;
                if (firstSession == null) {
                    firstSession = session;
                }
            } else {
                clearPendingBossOpeningAiTracking(null, phase2Pokemon.getUuid());
                BattleTower.LOGGER.error("Phase 2 battle start failed for player {}", participant.getName().getString());
            }
        }

        // Commit only when every live participant got a battle. A player skipped for party size,
        // clone failure or start failure drops startedCount below the group size and sends
        // everyone down the abort path.
        if (startedCount == liveParticipants.size() && firstSession != null) {
            scheduleOpeningBossGigantamax(server, phase2Pokemon, bossEntity, liveParticipants, startedBattles);
            // On end, phase music and weather effects are stopped before each remaining player is
            // credited with the win or loss.
            bossInstance.setOnEnd(playersWon -> {
                for (ServerPlayer p : liveParticipants) {
                    if (p != null && !p.isRemoved()) {
                        if (BossBattleTeams.usesGiratinaPhasePresentation(floor)) {
                            try {
                                net.minecraft.world.level.storage.ServerLevelData wd = (net.minecraft.world.level.storage.ServerLevelData) p.serverLevel().getLevelData();
                                // 6000 ticks of clear weather is five minutes at 20 ticks per
                                // second.
                                wd.setClearWeatherTime(6000);
                                wd.setRainTime(0);
                                wd.setThunderTime(0);
                                wd.setRaining(false);
                                wd.setThundering(false);
                                p.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
                            } catch (Exception e) {
                                BattleTower.LOGGER.error("Error clearing phase 2 weather", e);
                            }
                            BattleTowerNetwork.sendToPlayer(p, new BattleTowerNetwork.GiratinaStopMusicPayload());
                        }
                        if (BossBattleTeams.usesPhaseMusic(floor)) {
                            BattleTowerNetwork.sendToPlayer(p, new BattleTowerNetwork.BossStopMusicPayload());
                        }
                    }
                }

                for (ServerPlayer p : liveParticipants) {
                    if (p == null || p.isRemoved()) {
                        continue;
                    }
                    if (playersWon) onBattleWin(p);
                    else onBattleLoss(p);
                }
            });
            // The arena is reserved under the first started session's battle id.
            reserveArena(firstSession.battleId, arenaId);
            broadcastActivePlayersToAll(server);
        } else {
            // Unwinds a partial startup: drops every live player's session, returns teleported
            // players to their own index-aligned terminal origin and clears phase visuals.
            bossInstance.abortStartup();
            for (int i = 0; i < liveParticipants.size(); i++) {
                ServerPlayer p = liveParticipants.get(i);
                activeSessions.remove(p.getUUID());
                ActivePlayerTracker.removeSession(p.getUUID());
                if (teleportedToArena) {
                    teleportPlayerToTerminal(p, liveOrigins.get(i));
                }
                clearBossPhaseVisuals(p, floor, "phase-2 startup failure");
                p.sendSystemMessage(TranslationHelper.translate("error.failed_battle").withStyle(net.minecraft.ChatFormatting.RED));
            }
            broadcastActivePlayersToAll(server);
        }
    }

    /**
     * With 0 or 1 participants, the solo position is used. With exactly 2, the two co-op positions
     * are used. With 3 or more, index 0 takes the solo position, index 1 co-op one, and every
     * later index shares co-op two.
     */
    private static net.minecraft.core.BlockPos getBossBattlePositionForParticipant(BattleArenaService.ArenaPositions positions, int index, int participantCount) {
        if (participantCount <= 1) {
            return positions.soloPlayerPos();
        }

        if (participantCount == 2) {
            return index == 0 ? positions.coopPlayerOnePos() : positions.coopPlayerTwoPos();
        }

        return switch (index) {
            case 0 -> positions.soloPlayerPos();
            case 1 -> positions.coopPlayerOnePos();
            default -> positions.coopPlayerTwoPos();
        };
    }

}
