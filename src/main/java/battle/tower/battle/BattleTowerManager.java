package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TeamSnapshot;
import battle.tower.data.TowerDataManager;
import battle.tower.platform.NetworkHelper;
import battle.tower.tasks.BattleTowerTaskHandler;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Manages battle tower runs and integrates with Cobblemon battles
 */
public class BattleTowerManager {

    /**
     * Immutable state of a pending boss startup repair; each change yields a new instance
     */
    private static final class BossStartupRepairState {
        private final UUID battleId;
        private final UUID playerId;
        private final String playerName;
        private final String stage;
        private final long createdAtMs;
        private final int attempt;
        private final boolean initializationLogged;

        private BossStartupRepairState(UUID battleId, UUID playerId, String playerName, String stage, long createdAtMs,
                                       int attempt, boolean initializationLogged) {
            this.battleId = battleId;
            this.playerId = playerId;
            this.playerName = playerName;
            this.stage = stage;
            this.createdAtMs = createdAtMs;
            this.attempt = attempt;
            this.initializationLogged = initializationLogged;
        }

        /**
         * Keeps createdAtMs unchanged, so elapsed time is measured from the first attempt and not
         * from each retry.
         */
        private BossStartupRepairState nextAttempt() {
            return new BossStartupRepairState(battleId, playerId, playerName, stage, createdAtMs, attempt + 1,
                    initializationLogged);
        }

        /**
         * Changes only the flag and keeps the attempt count, so logging does not use up a retry.
         */
        private BossStartupRepairState markInitializationLogged() {
            return new BossStartupRepairState(battleId, playerId, playerName, stage, createdAtMs, attempt, true);
        }
    }

    /**
     * Original Pokemon levels per player, keyed by Pokemon id, kept for restoring after forced levels
     */
    private static final class ForcedLevelSnapshot {
        private final Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer;

        private ForcedLevelSnapshot(Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer) {
            this.originalLevelsByPlayer = originalLevelsByPlayer;
        }
    }
    
    /**
     * All delays here are in milliseconds. For example, the arena-ready poll runs at most 60 times
     * at 100 ms, about 6 seconds. The boss AI choice retry runs at most 20 times at 50 ms, about 1
     * second.
     */
    private static final long BOSS_GMAX_TRANSFORM_DELAY_MS = 250L;
    private static final long BOSS_STARTUP_REPAIR_INITIAL_DELAY_MS = 650L;
    private static final long BOSS_STARTUP_INITIALIZATION_POLL_MS = 200L;
    private static final long BOSS_STARTUP_INITIALIZATION_TIMEOUT_MS = 10_000L;
    private static final long BOSS_STARTUP_REPAIR_RETRY_DELAY_MS = 350L;
    private static final long BOSS_AI_CHOICE_RETRY_DELAY_MS = 50L;
    private static final long BOSS_WORLD_AURA_INTERVAL_MS = 300L;
    private static final long BOSS_ABORT_ENTITY_CLEANUP_RETRY_MS = 700L;
    private static final long BOSS_END_VERIFY_INITIAL_DELAY_MS = 100L;
    private static final long BOSS_END_VERIFY_RETRY_DELAY_MS = 200L;
    private static final long BOSS_ARENA_READY_POLL_MS = 100L;
    private static final long POST_WIN_RETURN_DELAY_MS = 3500L;
    private static final int BOSS_ARENA_READY_MAX_ATTEMPTS = 60;
    private static final int BOSS_AI_CHOICE_RETRY_MAX_ATTEMPTS = 20;
    /**
     * Number of consecutive ready polls needed, within the 60-attempt limit.
     */
    private static final int BOSS_ARENA_READY_REQUIRED_STREAK = 5;
    private static final int BOSS_STARTUP_REPAIR_MAX_ATTEMPTS = 6;
    private static final int BOSS_END_VERIFY_MAX_ATTEMPTS = 4;
    private static final String BOSS_WORLD_AURA_ACTIVE_KEY = "battle_tower_world_aura_active";
    
    // Active battle sessions
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();

    private static final Set<UUID> activeBattleIds = new HashSet<>();

    private static final Set<UUID> pendingBossArenaStartPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<UUID> BOSS_PHASE2_PENDING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<UUID, Set<UUID>> BOSS_PHASE2_GROUPS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<BattlePokemon>> BOSS_PHASE2_TEAMS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> BOSS_PHASE2_ACTIVE_POKEMON = new ConcurrentHashMap<>();
    private static final Set<UUID> BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<UUID, ForcedLevelSnapshot> forcedLevelSnapshots = new HashMap<>();
    private static final Map<UUID, String> battleArenaByBattleId = new HashMap<>();
    private static final Set<String> occupiedArenaIds = new HashSet<>();
    private static final Map<UUID, BossStartupRepairState> pendingBossStartupRepairs = new ConcurrentHashMap<>();
    private static final Set<UUID> pendingBossAiChoiceRetries = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> pendingBossOpeningAiActorCounts = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> pendingBossOpeningAiActorsByBattleId = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> pendingBossActorInitialPositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> pendingBossPokemonSendOutPositions = new ConcurrentHashMap<>();

    /**
     * Null-safe: false when there is no session, the session is not a boss encounter, or the
     * opponent team is missing or empty. Only the first opponent's species decides the result.
     */
    private static boolean isPhaseBossPhase1Session(final BattleTowerSession session) {
        if (session == null || !session.bossEncounter || session.opponentTeam == null || session.opponentTeam.length == 0) {
            return false;
        }

        final Pokemon first = session.opponentTeam[0];
        return first != null && BossBattleTeams.isTwoPhaseBossPhase1(session.floor, first.getSpecies().getName());
    }

    /**
     * A null iterable does nothing. Null and removed players are skipped. Because this is a set,
     * marking the same player twice has no extra effect.
     */
    static void markPhase2Pending(final Iterable<ServerPlayer> players) {
        if (players == null) {
            return;
        }

        for (final ServerPlayer player : players) {
            if (player != null && !player.isRemoved()) {
                BOSS_PHASE2_PENDING.add(player.getUUID());
            }
        }
    }

    /**
     * Lock in player's team for battle tower runs
     */
    public static boolean lockInTeam(ServerPlayer player, BattleSettings settings) {
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        // The boss-mode dependency is checked before anything else, so a player without it sees
        // this message even if a run is already active.
        if (settings.getBattleMode().isBoss() && !BattleTower.isMegaShowdownAvailable()) {
            player.sendSystemMessage(
                TranslationHelper.translate("boss.requires_mega_showdown")
                    .withStyle(net.minecraft.ChatFormatting.RED)
            );
            return false;
        }

        if (data.isRunActive()) {
            player.sendSystemMessage(
                TranslationHelper.translate("team.already_locked")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW)
            );
            return false;
        }

        // Get player party
        final List<Pokemon> validPokemon = new ArrayList<>();
        try {
            final com.cobblemon.mod.common.api.storage.party.PlayerPartyStore party = 
                Cobblemon.INSTANCE.getStorage().getParty(player);
            
            for (int i = 0; i < party.size(); i++) {
                final Pokemon pokemon = party.get(i);
                // Fainted Pokemon are left out, so all size, duplicate and ban checks count only
                // Pokemon that can still battle.
                if (pokemon != null && !pokemon.isFainted()) {
                    validPokemon.add(pokemon);
                }
            }
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to get player party: {}", e.getMessage());
            player.sendSystemMessage(
                TranslationHelper.translate("error.failed_party")
                    .withStyle(net.minecraft.ChatFormatting.RED)
            );
            return false;
        }

        // An empty party is rejected with no message to the player.
        if (validPokemon.isEmpty()) {
            return false;
        }

        final int minRequired;
        final int maxRequired;
        // In boss mode the minimum and maximum are both the boss cap. The exact-size check below
        // rejects any other count first, so the generic min/max messages only apply to non-boss
        // modes.
        if (settings.getBattleMode().isBoss()) {
            minRequired = settings.getBossPartyPokemonCap();
            maxRequired = settings.getBossPartyPokemonCap();
        } else {
            minRequired = settings.getBattleMode().getMinPokemon();
            maxRequired = settings.getBattleMode().getMaxPokemon();
        }

        if (settings.getBattleMode().isBoss() && validPokemon.size() != maxRequired) {
            // Clamps the configured player count to 1..3 to choose a message. For example, 0 gives
            // the one-player message and 5 gives the three-player message.
            final int bossPlayers = Math.max(1, Math.min(3, settings.getBossPlayerCount()));
            final String requirementKey;
            switch (bossPlayers) {
                case 1:
                    requirementKey = "boss.requirements.one_player_exact";
                    break;
                case 2:
                    requirementKey = "boss.requirements.two_player_exact";
                    break;
                case 3:
                default:
                    requirementKey = "boss.requirements.three_player_exact";
                    break;
            }

            player.sendSystemMessage(
                TranslationHelper.translate(requirementKey)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW)
            );
            return false;
        }

        if (validPokemon.size() < minRequired) {
            player.sendSystemMessage(
                TranslationHelper.translate("team.min_required", minRequired, settings.getBattleMode().getDisplayName())
                    .withStyle(net.minecraft.ChatFormatting.RED)
            );
            return false;
        }

        if (validPokemon.size() > maxRequired) {
            player.sendSystemMessage(
                TranslationHelper.translate("team.max_required", maxRequired, settings.getBattleMode().getDisplayName())
                    .withStyle(net.minecraft.ChatFormatting.RED)
            );
            return false;
        }
        
        // Check for duplicate species
        final java.util.Set<String> seenSpecies = new java.util.HashSet<>();
        // Duplicates are compared by species name, so two Pokemon with the same species name clash
        // even if their other attributes differ.
        for (final Pokemon p : validPokemon) {
            final String speciesName = p.getSpecies().getName();
            if (seenSpecies.contains(speciesName)) {
                player.sendSystemMessage(
                    TranslationHelper.translate("team.duplicate_species")
                        .withStyle(net.minecraft.ChatFormatting.RED)
                );
                player.sendSystemMessage(
                    TranslationHelper.translate("team.duplicate_species.found", speciesName)
                        .withStyle(net.minecraft.ChatFormatting.YELLOW)
                );
                return false;
            }
            seenSpecies.add(speciesName);
        }
        
        // Check for duplicate held items
        final java.util.Set<String> seenItems = new java.util.HashSet<>();
        // Held items are compared by registry id. Empty stacks are skipped, so any number of
        // Pokemon may hold nothing.
        for (final Pokemon p : validPokemon) {
            final net.minecraft.world.item.ItemStack heldItemStack = p.heldItem();
            if (!heldItemStack.isEmpty()) {
                final String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(heldItemStack.getItem()).toString();
                if (seenItems.contains(itemId)) {
                    final String itemName = heldItemStack.getHoverName().getString();
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.duplicate_items")
                            .withStyle(net.minecraft.ChatFormatting.RED)
                    );
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.duplicate_items.found", itemName)
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)
                    );
                    return false;
                }
                seenItems.add(itemId);
            }
        }
        
        // Check for banned Pokemon (from config): boss bans in boss mode, general bans when legendaries are not allowed
        final battle.tower.config.BattleTowerConfig config = battle.tower.config.BattleTowerConfig.get();

        // Boss bans apply in boss mode whether or not legendaries are allowed. The general ban
        // list below applies only when legendaries are not allowed.
        if (settings.getBattleMode().isBoss()) {
            for (final Pokemon p : validPokemon) {
                final String speciesName = p.getSpecies().getName();
                if (config.isBossModePokemonBanned(speciesName)) {
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.banned_pokemon", speciesName)
                            .withStyle(net.minecraft.ChatFormatting.RED)
                    );
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.banned_pokemon_info")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)
                    );
                    return false;
                }
            }
        }

        if (!settings.isAllowLegendaries()) {
            for (final Pokemon p : validPokemon) {
                final String speciesName = p.getSpecies().getName();
                if (config.isPokemonBanned(speciesName)) {
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.banned_pokemon", speciesName)
                            .withStyle(net.minecraft.ChatFormatting.RED)
                    );
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.banned_pokemon_info")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)
                    );
                    return false;
                }
            }
        }
        
        // Check for restricted/legendary Pokemon with configurable limit
        if (!settings.isAllowLegendaries()) {
            int restrictedCount = 0;
            Pokemon firstRestricted = null;
            
            for (final Pokemon p : validPokemon) {
                if (LegendaryChecker.isRestricted(p)) {
                    restrictedCount++;
                    if (firstRestricted == null) {
                        firstRestricted = p;
                    }
                }
            }
            
            final int maxLegendaries = battle.tower.config.BattleTowerConfig.get().maxLegendaries;
            
            // If restrictedCount is above the limit, it is at least 1, so firstRestricted is
            // non-null here.
            if (restrictedCount > maxLegendaries) {
                // Too many restricted Pokemon!
                if (maxLegendaries == 0) {
                    // Legendaries not allowed at all
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.restricted", 
                            firstRestricted.getSpecies().getName(),
                            LegendaryChecker.getRestrictionReason(firstRestricted))
                            .withStyle(net.minecraft.ChatFormatting.RED)
                    );
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.legendary_warning")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)
                    );
                } else {
                    // Too many legendaries (exceeds max)
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.legendary_limit_exceeded", restrictedCount, maxLegendaries)
                            .withStyle(net.minecraft.ChatFormatting.RED)
                    );
                    player.sendSystemMessage(
                        TranslationHelper.translate("team.legendary_limit_info")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW)
                    );
                }
                return false;
            } else if (restrictedCount > 0 && maxLegendaries > 0) {
                // Has some legendaries but within limit
                player.sendSystemMessage(
                    TranslationHelper.translate("team.legendary_limit_ok", restrictedCount, maxLegendaries)
                        .withStyle(net.minecraft.ChatFormatting.GREEN)
                );
            }
        }

        // Create snapshot
        final TeamSnapshot snapshot = new TeamSnapshot();
        // The snapshot is taken from the filtered list, so fainted party members are not part of
        // the locked team.
        snapshot.captureTeam(validPokemon, player.getUUID());

        data.lockInTeam(snapshot, settings);
        BattleTowerTaskHandler.onTeamLockedIn(player, settings);
        // Saved only after the lock-in and the task hook, so a rejected team never changes stored
        // data.
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(
            TranslationHelper.translate("team.locked")
                .withStyle(net.minecraft.ChatFormatting.GREEN)
        );
        player.sendSystemMessage(
            TranslationHelper.translate("team.mode",
                settings.getLevelMode().getDisplayName(),
                settings.getBattleMode() == BattleSettings.BattleMode.BOSS ? "Coop" : settings.getBattleMode().getDisplayName(),
                settings.getBattleMode() == BattleSettings.BattleMode.BOSS ? "Boss" : settings.getTeamMode().getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.AQUA)
        );

        return true;
    }
    
    /**
     * Unlock/reset the locked-in team for a player
     */
    public static boolean unlockTeam(final ServerPlayer player) {
        final PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        
        // "Not locked" is checked before "run active", so a player with neither sees only the
        // not-locked message.
        if (!data.isPartyLockedIn()) {
            player.sendSystemMessage(
                TranslationHelper.translate("team.unlock.not_locked")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW)
            );
            return false;
        }
        
        if (data.isRunActive()) {
            player.sendSystemMessage(
                TranslationHelper.translate("team.unlock.run_active")
                    .withStyle(net.minecraft.ChatFormatting.RED)
            );
            return false;
        }
        
        data.clearPendingRun();
        TowerDataManager.savePlayerData(player.getUUID());
        
        player.sendSystemMessage(
            TranslationHelper.translate("team.unlock.success")
                .withStyle(net.minecraft.ChatFormatting.GREEN)
        );
        return true;
    }

    /**
     * Forfeit current run
     */
    public static void forfeitRun(ServerPlayer player) {
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        // A locked team with no run started is cleared silently: no message, no BP, and no
        // completion or forfeit hooks.
        if (!data.isRunActive() && data.isPartyLockedIn()) {
            data.clearPendingRun();
            TowerDataManager.savePlayerData(player.getUUID());
            return;
        }

        if (!data.isRunActive()) {
            player.sendSystemMessage(
                TranslationHelper.translate("run.no_active")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW)
            );
            return;
        }

        // Remove player from any matchmaking queue
        CoopMatchmaking.leaveQueue(player);
        BossMatchmaking.leaveQueue(player);
        
        // End active battle if any
        BattleTowerSession session = activeSessions.get(player.getUUID());
        if (session != null) {
            if (session.bossEncounter) {
                final BossInstance instance = BossInstance.getForBattle(session.battleId);
                // An unfinished boss instance handles the forfeit itself. This method returns
                // before ending the battle, restoring levels, or changing run data and BP.
                if (instance != null && !instance.isFinished()) {
                    instance.forfeitByPlayer(player.getUUID());
                    return;
                } else {
                    // A missing or finished boss instance falls through to the same cleanup as a
                    // normal battle, plus clearing the boss phase visuals.
                    activeSessions.remove(player.getUUID());
                    unregisterBattleId(session.battleId);
                    clearBossPhaseVisuals(player, session.floor, "forfeit");
                }
            } else {
                activeSessions.remove(player.getUUID());
                unregisterBattleId(session.battleId);
            }
            // End the battle through RCT API
            try {
                final RCTApi rctApi = BattleTower.getRCTApi();
                if (rctApi != null) {
                    final BattleState battleState = rctApi.getBattleManager().getState(session.battleId);
                    if (battleState != null) {
                        final PokemonBattle battle = battleState.getBattle();
                        if (battle != null) {
                            battle.end();
                        }
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("Failed to end battle during forfeit: {}", e.getMessage());
            }

            // Forced levels are restored for this battle id before the battle-level cleanup runs.
            restoreForcedLevels(session.battleId, player.getServer());
            
            BattleTower.cleanupBattle(session.battleId);
            cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());
            
            // Also discard the entity directly as extra safety measure
            if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
                session.trainerEntity.discard();
            }

            if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
                session.dummyEntity.discard();
            }

            returnPlayerToTerminalIfNeeded(player, session);
        }

        // Read before data.forfeitRun(), so the values describe the run being ended. For example,
        // forfeiting on floor 5 reports 4 floors reached.
        final int floorsReached = data.getCurrentFloor() - 1;
        final BattleSettings completedSettings = data.getBattleSettings();
        final int earnedBP = data.forfeitRun();

        // Both hooks fire: a forfeit counts as a completed run and also as a forfeit.
        BattleTowerTaskHandler.onRunCompleted(player, completedSettings);
        BattleTowerTaskHandler.onRunForfeited(player, completedSettings);

        // Clear team tracker reservations when run ends
        battle.tower.data.TeamTracker.clearUsedTeams(player.getUUID());
        
        // Remove from active player tracker
        battle.tower.data.ActivePlayerTracker.removeSession(player.getUUID());

        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(
            TranslationHelper.translate("run.forfeited", floorsReached)
                .withStyle(net.minecraft.ChatFormatting.RED)
        );
        player.sendSystemMessage(
            TranslationHelper.translate("result.bp_earned", earnedBP)
                .withStyle(net.minecraft.ChatFormatting.GOLD)
        );
        // Client data and the active-player broadcast are sent after saving, so they show the
        // state after the forfeit.
        NetworkHelper.sendDataToClient(player);
        broadcastActivePlayersToAll(player.getServer());
    }
    
}
