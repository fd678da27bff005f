package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.ItemUsageConfig;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.data.BattleTowerTeams;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TeamSnapshot;
import battle.tower.data.TowerDataManager;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.platform.NetworkHelper;
import battle.tower.util.TranslationHelper;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;

public class BattleTowerManager {

    private record TerminalOrigin(ResourceKey<net.minecraft.world.level.Level> dimension,
                                  net.minecraft.core.BlockPos terminalPos,
                                  net.minecraft.world.phys.Vec3 returnPos,
                                  float returnYaw,
                                  float returnPitch) {
    }

    /**
     * Sessions are keyed by player UUID, and that key is what the already-in-battle check in
     * startBattle looks at.
     */
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();
    private static final Set<UUID> activeBattleIds = new HashSet<>();
    /**
     * Holds players who are in a boss arena whose battle has not started yet. Unlike the other
     * collections here, it is backed by a ConcurrentHashMap.
     */
    private static final Set<UUID> pendingBossArenaStartPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Arena ids currently in use. This set is passed to selectArena and filled by reserveArena.
     */
    private static final Set<String> occupiedArenaIds = new HashSet<>();

    /**
     * Bundles the battle trainer with the visual entity and the Zombie that are created alongside
     * it.
     */
    private static class TrainerResult {
        public final TrainerNPC trainer;
        public final BattleTowerTrainerEntity visualEntity;
        public final Zombie dummyEntity;

        public TrainerResult(TrainerNPC trainer, BattleTowerTrainerEntity visualEntity, Zombie dummyEntity) {
            this.trainer = trainer;
            this.visualEntity = visualEntity;
            this.dummyEntity = dummyEntity;
        }
    }

    /**
     * Start a new battle at current floor for a given player.
     *
     * @param player The player to battle
     * @param blockPos The terminal block position
     * @return BattleTowerSession if successful, null if failed
     */
    public static BattleTowerSession startBattle(ServerPlayer player, BlockPos blockPos) {
        // This runs before any of the refusal checks below, so it also happens when the start is
        // then refused.
        preparePlayerForBattleStart(player);

        // Check if player already has an active battle
        if (activeSessions.containsKey(player.getUUID())) {
            player.sendSystemMessage(TranslationHelper.translate("battle.already_in_battle").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }
        if (pendingBossArenaStartPlayers.contains(player.getUUID())) {
            player.sendSystemMessage(TranslationHelper.translate("battle.already_in_battle").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        // Check if party is locked in
        if (!data.isPartyLockedIn()) {
            player.sendSystemMessage(TranslationHelper.translate("team.not_locked").withStyle(net.minecraft.ChatFormatting.RED));
            return null;
        }

        // Check cooldown only for starting a NEW run; existing runs can continue
        if (!data.isRunActive()) {
            int remainingCooldown = data.getRemainingCooldown();

            if (remainingCooldown > 0) {
                // Format time for display
                int minutes = remainingCooldown / 60;
                int seconds = remainingCooldown % 60;
                String timeStr = minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";
                player.sendSystemMessage(TranslationHelper.translate("run.cooldown", timeStr).withStyle(net.minecraft.ChatFormatting.RED));

                // Clear pending run to prevent further attempts until cooldown is over
                data.clearPendingRun();
                TowerDataManager.savePlayerData(player.getUUID());

                // Sync pending run cleared to client
                NetworkHelper.sendDataToClient(player);
                return null;
            }
        }

        // Unlike the run cooldown, the initiation cooldown also applies to runs already in
        // progress.
        if (data.isOnBattleInitiationCooldown()) {
            player.sendSystemMessage(TranslationHelper.translate("battle.initiation_cooldown").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }

        // Start a new run if not already active
        if (!data.isRunActive()) {
            // The run is started and saved before the party snapshot check, so a run begun here
            // stays active even if that check then refuses the battle.
            data.startRun();
            // Notify task system of new run
            battle.tower.tasks.BattleTowerTaskHandler.onRunStarted(player, data.getBattleSettings());
            TowerDataManager.savePlayerData(player.getUUID());
        }

        // Validate player's current party matches their snapshot
        TeamSnapshot snapshot = data.getTeamSnapshot();

        if (!validatePartyMatchesSnapshot(player, snapshot)) {
            player.sendSystemMessage(TranslationHelper.translate("team.changed").withStyle(net.minecraft.ChatFormatting.RED));
            player.sendSystemMessage(TranslationHelper.translate("team.restore").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }

        BattleSettings settings = data.getBattleSettings();
        int currentFloor = data.getCurrentFloor();
        // The origin is captured before any arena teleport, so players are later returned to where
        // they stood at the terminal, facing the same way.
        TerminalOrigin terminalOrigin = new TerminalOrigin(
                player.level().dimension(),
                blockPos,
                player.position(),
                player.getYRot(),
                player.getXRot()
        );

        // Check battle mode
        if (settings.getBattleMode().isBoss()) {
            if (!BattleTower.isMegaShowdownAvailable()) {
                player.sendSystemMessage(TranslationHelper.translate("boss.requires_mega_showdown").withStyle(net.minecraft.ChatFormatting.RED));
                return null;
            }

            // The player count is clamped to 1..3, so a setting of 0 becomes 1 and 5 becomes 3.
            int requiredPlayers = Math.max(1, Math.min(3, settings.getBossPlayerCount()));
            if (!validateBossPartySize(player, requiredPlayers, true)) {
                return null;
            }

            // A single-player boss run skips matchmaking and starts at once.
            if (requiredPlayers == 1) {
                data.recordBattleInitiation();
                return startBossBattle(List.of(player), List.of(terminalOrigin), requiredPlayers);
            }

            BossMatchmaking.BossMatchResult matchResult = BossMatchmaking.joinQueue(
                    player,
                    settings,
                    currentFloor,
                    terminalOrigin.dimension(),
                    terminalOrigin.terminalPos()
            );

            if (!matchResult.hasMatch()) {
                return null;
            }

            List<ServerPlayer> participants = new ArrayList<>();
            List<TerminalOrigin> participantOrigins = new ArrayList<>();
            participants.add(player);
            participantOrigins.add(terminalOrigin);

            for (BossMatchmaking.QueuedPartner partner : matchResult.partners()) {
                if (partner.player() == null) {
                    continue;
                }
                participants.add(partner.player());
                participantOrigins.add(new TerminalOrigin(
                        partner.terminalDimension(),
                        partner.terminalPos(),
                        partner.returnPos(),
                        partner.returnYaw(),
                        partner.returnPitch()
                ));
            }

            // Partners with no player object are skipped above, so a missing partner shows up here
            // as a count mismatch and aborts the start.
            if (participants.size() != requiredPlayers) {
                player.sendSystemMessage(TranslationHelper.translate("error.failed_battle").withStyle(net.minecraft.ChatFormatting.RED));
                return null;
            }

            // Only the initiating player's initiation cooldown is recorded. Partners' data is not
            // touched here.
            data.recordBattleInitiation();
            return startBossBattle(participants, participantOrigins, requiredPlayers);
        }

        if (settings.getBattleMode().isCoop()) {
            // Co-op mode: try to find a partner
            CoopMatchmaking.CoopMatchResult matchResult = CoopMatchmaking.joinQueue(
                    player,
                    settings,
                    currentFloor,
                    terminalOrigin.dimension(),
                    terminalOrigin.terminalPos()
            );
            
            if (matchResult.hasPartner()) {
                // Match found! Start 2v2 battle
                ServerPlayer partner = matchResult.partner();
                TerminalOrigin partnerOrigin = new TerminalOrigin(
                        matchResult.partnerTerminalDimension(),
                        matchResult.partnerTerminalPos(),
                        matchResult.partnerReturnPos(),
                        matchResult.partnerReturnYaw(),
                        matchResult.partnerReturnPitch()
                );
                data.recordBattleInitiation();
                return startCoopBattle(player, partner, terminalOrigin, partnerOrigin);
            }
            // Otherwise, the player stays queued
            return null;
        }

        // Solo mode: start immediately
        data.recordBattleInitiation();
        return startSoloBattle(player, terminalOrigin);
    }

    /**
     * Start a solo battle against a single NPC trainer.
     */
    private static BattleTowerSession startSoloBattle(ServerPlayer player, TerminalOrigin terminalOrigin) {
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        BattleSettings settings = data.getBattleSettings();
        int currentFloor = data.getCurrentFloor();
        BlockPos trainerSpawnPos = terminalOrigin.terminalPos();
        // By default the trainer faces the player. For example, a player yaw of 90 gives a trainer
        // yaw of 270.
        float trainerYaw = player.getYRot() + 180.0f;
        String selectedArenaId = null;
        boolean teleportedToArena = false;

        // Any selection failure other than NO_AVAILABLE_ARENAS falls back to the terminal without
        // a message.
        BattleArenaService.SelectionOutcome arenaSelection = BattleArenaService.selectArena(player.getServer(), occupiedArenaIds);
        if (arenaSelection.hasArena()) {
            BattleArena arena = arenaSelection.arena();
            BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(arena);
            // If the teleport fails, the trainer spawns at the terminal and the player is not
            // marked as teleported.
            boolean teleported = teleportPlayerToBattlePosition(player, positions.dimension(), positions.soloPlayerPos(), positions.playerYaw());
            if (teleported) {
                trainerSpawnPos = positions.npcPos();
                trainerYaw = positions.npcYaw();
                selectedArenaId = arena.id();
                teleportedToArena = true;
                player.sendSystemMessage(TranslationHelper.translate("arena.teleport", selectedArenaId).withStyle(net.minecraft.ChatFormatting.AQUA));
            } else {
                player.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(net.minecraft.ChatFormatting.YELLOW));
            }
        } else if (arenaSelection.failure() == BattleArenaService.SelectionFailure.NO_AVAILABLE_ARENAS) {
            player.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(net.minecraft.ChatFormatting.YELLOW));
        }

        // Get RCT API
        RCTApi rctApi = BattleTower.getRCTApi();
        if (rctApi == null) {
            player.sendSystemMessage(TranslationHelper.translate("error.rct_unavailable").withStyle(net.minecraft.ChatFormatting.RED));
            BattleTower.LOGGER.error("RCT API not initialized");
            return null;
        }

        // Check if a forced team name was flagged
        String forcedTeamName = data.consumeForcedTeamName();
        // Use result that includes trainer name
        BattleTowerTeams.TeamResult teamResult;
        if (forcedTeamName != null) {
            teamResult = BattleTowerTeams.getTeamByName(currentFloor, forcedTeamName);
            // If forced team couldn't be found, fallback to normal selection
            if (teamResult == null) {
                teamResult = BattleTowerTeams.getTeamForFloor(currentFloor, player.getUUID());
            }
        } else {
            if (settings.getTeamMode() == BattleSettings.TeamMode.RANDOM) {
                teamResult = BattleTowerTeams.getRandomTeamForFloor(currentFloor, player.getUUID(), settings.isAllowLegendaries());
            } else {
                teamResult = BattleTowerTeams.getTeamForFloor(currentFloor, player.getUUID());
            }
        }
        Pokemon[] opponentTeam = teamResult.team;
        String trainerName = teamResult.trainerName;
        if (opponentTeam == null || opponentTeam.length == 0) {
            player.sendSystemMessage(TranslationHelper.translate("error.failed_team").withStyle(net.minecraft.ChatFormatting.RED));
            return null;
        }

        // Handle Forced Levels
        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;
        
        // Set opponent levels and heal if Academy is present
        if (forcedLevel > 0 && forcedLevel <= 100 && isAcademyPresent()) {
            for (Pokemon p : opponentTeam) {
                if (p != null) {
                    p.setLevel(forcedLevel);
                    p.heal();
                }
            }
        }

        if (!BattleTowerConfig.get().allowNpcMega) {
            stripMegaStones(opponentTeam);
        }

        // Create NPC trainer and visual entity
        TrainerResult trainerResult = createTrainer(player, trainerSpawnPos, trainerYaw, currentFloor, opponentTeam, settings, trainerName);

        if (trainerResult == null || trainerResult.trainer == null) {
            player.sendSystemMessage(TranslationHelper.translate("error.failed_trainer").withStyle(net.minecraft.ChatFormatting.RED));
            return null;
        }

        TrainerNPC trainer = trainerResult.trainer;
        BattleTowerTrainerEntity trainerEntity = trainerResult.visualEntity;
        Zombie dummyEntity = trainerResult.dummyEntity;

        // Prepare battle rules
        BattleRules.Builder rulesBuilder = new BattleRules.Builder();
        
        // Item usage limit from config (scaled by floor)
        int maxItemUses = ItemUsageConfig.get().getMaxItemUsesForFloor(currentFloor);
        rulesBuilder.withMaxItemUses(maxItemUses);

        // Adjust levels on both sides in forced level mode
        if (settings.getLevelMode().isForced()) {
             rulesBuilder.withAdjustPlayerLevels(true);
             rulesBuilder.withAdjustNPCLevels(true);
        }
        BattleRules battleRules = rulesBuilder.build();

        // Select battle format based on mode
        BattleFormat rctFormat;
        // Only DOUBLES and COOP_DOUBLES use the doubles format. Every other mode plays singles.
        switch (settings.getBattleMode()) {
            case DOUBLES:
            case COOP_DOUBLES:
                rctFormat = BattleFormat.GEN_9_DOUBLES;
                break;
            default:
                rctFormat = BattleFormat.GEN_9_SINGLES;
                break;
        }
        // Copy the Cobblemon format to inject forced levels for the duration of this battle
        final com.cobblemon.mod.common.battles.BattleFormat baseFormat = rctFormat.getCobblemonBattleFormat();
        
        // Original player levels, restored later if Forced
        java.util.Map<java.util.UUID, java.util.Map<java.util.UUID, Integer>> forcedLevelSnapshot = new java.util.HashMap<>();
        
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = baseFormat;
        
        // The level is applied to a copy of the format, so baseFormat itself stays unchanged.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            if (isAcademyPresent()) {
                // Apply forced levels to the player's Pokemon and remember the originals
                Map<UUID, Integer> originalLevels = applyForcedLevelFallback(player, forcedLevel);
                if (!originalLevels.isEmpty()) {
                    forcedLevelSnapshot.put(player.getUUID(), originalLevels);
                }
            }

            // Apply format-level adjustment
            cobblemonFormat = copyBattleFormatWithLevel(cobblemonFormat, forcedLevel);
        }

        TrainerPlayer playerTrainer = new TrainerPlayer(player);
        // This final copy is what the supplier lambda below captures.
        final com.cobblemon.mod.common.battles.BattleFormat finalFormat = cobblemonFormat;
        UUID battleId = rctApi.getBattleManager().startBattle(
            List.of(playerTrainer),
            List.of(trainer),
            () -> finalFormat,
            battleRules
        );

        // Cleanup temporary player level modifications if battle start failed
        if (battleId == null && !forcedLevelSnapshot.isEmpty()) {
            restoreForcedLevelsSnapshot(forcedLevelSnapshot, player.getServer());
        }

        if (battleId != null) {
            if (!forcedLevelSnapshot.isEmpty()) {
                recordForcedLevelSnapshot(battleId, forcedLevelSnapshot);
            }

            // Add to cache for tracking
            BattleTower.trackBattle(battleId);
            // Register battle mode for event handler
            BattleTower.registerBattleMode(battleId, settings.getBattleMode().name());
            // Register floor-based gimmicks
            BattleTower.registerBattleGimmicks(battleId, currentFloor);

            // Track all Pokemon in battle
            java.util.Set<UUID> trackedPokemon = new java.util.HashSet<>();
            // A failure while tracking Pokemon is only logged. The session is still created,
            // possibly with an incomplete trackedPokemon set.
            try {
                com.gitlab.srcmc.rctapi.api.battle.BattleState battleState = rctApi.getBattleManager().getState(battleId);
                if (battleState != null) {
                    PokemonBattle battle = battleState.getBattle();
                    for (BattleActor actor : battle.getActors()) {
                        for (com.cobblemon.mod.common.battles.pokemon.BattlePokemon bp : actor.getPokemonList()) {
                            Pokemon p = bp.getEffectedPokemon();
                            BattleTower.trackPokemon(p.getUuid());
                            trackedPokemon.add(p.getUuid());
                        }
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("Failed to track Pokemon UUIDs", e);
            }

            BattleTowerSession session = new BattleTowerSession(
                    battleId,
                    player.getUUID(),
                    currentFloor,
                    opponentTeam,
                    trainerEntity,
                    dummyEntity,
                    selectedArenaId,
                    terminalOrigin.dimension(),
                    terminalOrigin.returnPos(),
                    terminalOrigin.returnYaw(),
                    terminalOrigin.returnPitch(),
                    teleportedToArena,
                    false
            );
            session.trackedPokemon.addAll(trackedPokemon);
            activeSessions.put(player.getUUID(), session);
            activeBattleIds.add(battleId);
            // selectedArenaId is null when the battle runs at the terminal.
            reserveArena(battleId, selectedArenaId);

            // Update active player session info
            ActivePlayerTracker.updateSession(player.getUUID(), player.getName().getString(), currentFloor, settings.getBattleMode().name());

            // Broadcast updated activity to all connected clients
            broadcastActivePlayersToAll(player.getServer());

            player.sendSystemMessage(TranslationHelper.translate("battle.floor", currentFloor).withStyle(net.minecraft.ChatFormatting.GOLD));
            return session;
        } else {
            // On a failed start, a player moved to an arena is sent back to the terminal.
            if (teleportedToArena) {
                teleportPlayerToTerminal(player, terminalOrigin);
            }
            player.sendSystemMessage(TranslationHelper.translate("error.failed_battle").withStyle(net.minecraft.ChatFormatting.RED));
            return null;
        }
    }

    /**
     * Start a boss battle for 1-3 participants.
     */
    private static BattleTowerSession startBossBattle(
            List<ServerPlayer> participants,
            List<TerminalOrigin> participantOrigins,
            int requiredPlayers) {
        // The two lists are parallel: participant i returns to origin i. A size mismatch or an
        // empty list starts nothing.
        if (participants == null || participants.isEmpty() || participantOrigins == null
                || participantOrigins.size() != participants.size()) {
            return null;
        }

        // The first participant is the host. Floor, settings and forced level come from the host's
        // data alone and apply to everyone.
        ServerPlayer host = participants.get(0);
        PlayerTowerData hostData = TowerDataManager.getPlayerData(host.getUUID());
        int currentFloor = hostData.getCurrentFloor();
        BattleSettings settings = hostData.getBattleSettings();
        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;

        // Party size is checked again for every participant, including partners who were matched
        // from the queue.
        for (ServerPlayer participant : participants) {
            if (!validateBossPartySize(participant, requiredPlayers, true)) {
                return null;
            }
        }

        String selectedArenaId = null;
        boolean teleportedToArena = false;
        // By default the boss spawns at the host's terminal.
        BlockPos bossSpawnPos = participantOrigins.get(0).terminalPos();
        List<BlockPos> arenaParticipantPositions = new ArrayList<>();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> arenaDimension = null;

        BattleArenaService.SelectionOutcome arenaSelection =
                BattleArenaService.selectArena(host.getServer(), occupiedArenaIds);
        if (arenaSelection.hasArena()) {
            BattleArena arena = arenaSelection.arena();
            BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(arena);

            List<Integer> teleportedIndexes = new ArrayList<>();
            boolean allTeleported = true;
            // Participants are teleported in order, and the loop stops at the first failure. Only
            // the indexes that actually moved are recorded, so the rollback below returns exactly
            // those players to their own terminals.
            for (int i = 0; i < participants.size(); i++) {
                ServerPlayer participant = participants.get(i);
                // The target spot depends on both the participant's index and the total
                // participant count.
                BlockPos targetPos = getBossBattlePositionForParticipant(positions, i, participants.size());
                boolean teleported = teleportPlayerToBattlePosition(
                    participant,
                    positions.dimension(),
                    targetPos,
                    positions.playerYaw()
                );
                if (!teleported) {
                    allTeleported = false;
                    break;
                }
                BattleTower.LOGGER.info("[BossDebug] Teleported participant={} targetPos={} actualPos={} dimension={}",
                    participant.getName().getString(),
                    targetPos,
                    participant.position(),
                    participant.serverLevel().dimension().location());
                teleportedIndexes.add(i);
                arenaParticipantPositions.add(targetPos);
            }

            // The arena is used only if every participant arrived. Otherwise the boss spawns at
            // the host's terminal and nobody stays in the arena.
            if (allTeleported) {
                bossSpawnPos = positions.npcPos();
                selectedArenaId = arena.id();
                teleportedToArena = true;
                arenaDimension = positions.dimension();
            } else {
                // Send already teleported participants back to their terminals
                for (int idx : teleportedIndexes) {
                    teleportPlayerToTerminal(participants.get(idx), participantOrigins.get(idx));
                }
            }
        }

        // The deferred startup receives copies of these lists and final locals, so it does not
        // share the caller's lists.
        List<ServerPlayer> startupParticipants = new ArrayList<>(participants);
        List<TerminalOrigin> startupOrigins = new ArrayList<>(participantOrigins);
        List<BlockPos> startupArenaParticipantPositions = new ArrayList<>(arenaParticipantPositions);
        final String startupArenaId = selectedArenaId;
        final BlockPos startupBossSpawnPos = bossSpawnPos;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> startupArenaDimension =
            arenaDimension;

        // Once everyone is in the arena, startup is deferred and this method returns null even
        // though the battle may still begin later. Each participant is marked pending so that
        // startBattle refuses them until the deferred startup runs.
        if (teleportedToArena) {
            for (ServerPlayer participant : startupParticipants) {
                if (participant != null) {
                    pendingBossArenaStartPlayers.add(participant.getUUID());
                }
            }

            net.minecraft.server.MinecraftServer server = host.getServer();
            scheduleBossArenaStartupWhenReady(
                server,
                startupParticipants,
                startupOrigins,
                requiredPlayers,
                currentFloor,
                forcedLevel,
                startupArenaId,
                startupArenaDimension,
                startupBossSpawnPos,
                startupArenaParticipantPositions,
                60,
                0
            );
            return null;
        }

        // Without an arena teleport, startup completes immediately and its session is returned.
        return completeBossBattleStartup(
            startupParticipants,
            startupOrigins,
            requiredPlayers,
            currentFloor,
            forcedLevel,
            startupArenaId,
            false,
            startupBossSpawnPos,
            startupArenaParticipantPositions
        );
    }

}
