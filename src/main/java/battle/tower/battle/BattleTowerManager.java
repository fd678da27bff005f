/*
 * Runs Battle Tower play on the server. It checks and locks a player's team, starts solo, co-op
 * and boss battles through the RCT API or Cobblemon's BattleRegistry, and settles wins, losses and
 * forfeits. startBattle is the entry point: it clears stale state, checks cooldowns and the party
 * snapshot, then routes by battle mode to startSoloBattle, startCoopBattle or startBossBattle.
 * Each of those picks an arena, builds the opponent, starts the battle and records one
 * BattleTowerSession per player. Live state sits in static maps keyed by player, battle or Pokémon
 * UUID, and boss fights use delayed executors that hop back onto the server thread to wait for
 * arena readiness, repair stalled startup choice state, re-seat entities and run the two-phase
 * transition.
 */
package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.BattleTowerEntities;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.ItemUsageConfig;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.data.BattleTowerTeams;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TeamSnapshot;
import battle.tower.data.TeamTracker;
import battle.tower.data.TowerDataManager;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.platform.NetworkHelper;
import battle.tower.tasks.BattleTowerTaskHandler;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.ai.RandomBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMakeChoicePacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleSwitchPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.cobblemon.mod.common.util.EntityExtensionsKt;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * CENTRAL MANAGER FOR BATTLE TOWER SESSIONS
 *
 * Manages battle tower runs and integrates with Cobblemon battles
 * Manages active battles in the Battle Tower
 *
 * Starts Battle Tower fights and keeps the static state shared by all running sessions. The
 * collections are plain HashMap/HashSet, so every caller must stay on one thread.
 */
public class BattleTowerManager {

    /**
     * Immutable state of a pending boss startup repair; each change yields a new instance
     *
     * Immutable snapshot. Updates replace the map entry so that conditional replace and remove can
     * detect stale copies.
     *
     * Immutable. Each change returns a new instance and keeps battleId, playerId, stage and
     * createdAtMs.
     */
    private static final class BossStartupRepairState {
        /**
         * Battle whose startup is being watched; it is also the key under which this state is
         * stored in pendingBossStartupRepairs.
         */
        private final UUID battleId;
        private final UUID playerId;
        private final String playerName;
        /**
         * Caller-supplied label such as phase1 or phase2; it appears only in log lines and in the
         * source tag handed to the repair helpers.
         */
        private final String stage;
        /**
         * Wall-clock time of registration. runBossStartupRepair measures the initialization
         * timeout from here, and because nextAttempt and markInitializationLogged copy it
         * unchanged, retries never extend that window.
         */
        private final long createdAtMs;
        /**
         * Starts at 1 on registration; every retry branch in runBossStartupRepair compares it with
         * BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS before asking for the next attempt.
         */
        private final int attempt;
        /**
         * Set once through markInitializationLogged when the battle is first seen still
         * initializing.
         */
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
         * Returns a copy with attempt raised by one, for example 3 becomes 4. The caller must
         * install it with a conditional replace keyed on the old instance, so a removal that
         * happened meanwhile is not undone.
         */
        private BossStartupRepairState nextAttempt() {
            return new BossStartupRepairState(battleId, playerId, playerName, stage, createdAtMs, attempt + 1,
                    initializationLogged);
        }

        /**
         * Returns a copy that differs only in initializationLogged being true; attempt and
         * createdAtMs are carried over, so the timeout clock is unaffected.
         */
        private BossStartupRepairState markInitializationLogged() {
            return new BossStartupRepairState(battleId, playerId, playerName, stage, createdAtMs, attempt, true);
        }
    }

    /**
     * Original Pokemon levels per player, keyed by Pokemon id, kept for restoring after forced levels
     */
    private static final class ForcedLevelSnapshot {
        /**
         * Outer key is the player UUID, inner map takes a Pokémon UUID to the level it had before
         * forcing; restoreForcedLevelsSnapshot walks both levels to set each Pokémon back.
         */
        private final Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer;

        private ForcedLevelSnapshot(Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer) {
            this.originalLevelsByPlayer = originalLevelsByPlayer;
        }
    }
    
    /**
     * Wait after the last participant's boss battle starts before forceOpeningBossGigantamax runs
     * on the server thread.
     */
    private static final long BOSS_GMAX_TRANSFORM_DELAY_MS = 250L;
    /**
     * First check of a newly registered startup repair runs this long after the battle is started.
     */
    private static final long BOSS_STARTUP_REPAIR_INITIAL_DELAY_MS = 650L;
    /**
     * Re-check interval used while the battle still reports that it is initializing; polling
     * continues until BOSS_STARTUP_INITIALIZING_TIMEOUT_MS has passed since registration.
     */
    private static final long BOSS_STARTUP_INITIALIZATION_POLL_MS = 200L;
    private static final long BOSS_STARTUP_INITIALIZATION_TIMEOUT_MS = 10_000L;
    /**
     * Delay before the next repair check when the player actor, its action request or the boss
     * active slot is not yet available.
     */
    private static final long BOSS_STARTUP_REPAIR_RETRY_DELAY_MS = 350L;
    /**
     * Poll interval for a deferred boss AI choice; with BOSS_AI_CHOICE_RETRY_MAX_ATTEMPTS of 20
     * the deferral lasts about one second (20 × 50 ms) before the AI is let through.
     */
    private static final long BOSS_AI_CHOICE_RETRY_DELAY_MS = 50L;
    /**
     * Period of the boss aura particle loop; each tick re-checks that the boss entity is still an
     * active boss before emitting again.
     */
    private static final long BOSS_WORLD_AURA_INTERVAL_MS = 300L;
    /**
     * Second entity cleanup pass after an aborted initializing boss battle runs this long after
     * the first, immediate pass.
     */
    private static final long BOSS_ABORT_ENTITY_CLEANUP_RETRY_MS = 700L;
    /**
     * First registry check after a boss battle ends; later checks follow every
     * BOSS_END_VERIFY_RETRY_DELAY_MS, so four attempts land at roughly 100, 300, 500 and 700 ms.
     */
    private static final long BOSS_END_VERIFY_INITIAL_DELAY_MS = 100L;
    private static final long BOSS_END_VERIFY_RETRY_DELAY_MS = 200L;
    /**
     * Poll interval while waiting for teleported boss participants to settle; with 60 attempts the
     * wait gives up after about six seconds.
     */
    private static final long BOSS_ARENA_READY_POLL_MS = 100L;
    /**
     * Pause between a win and the teleport back to the terminal.
     */
    private static final long POST_WIN_RETURN_DELAY_MS = 3500L;
    /**
     * Number of readiness polls allowed before the boss arena start is abandoned and players are
     * sent back.
     */
    private static final int BOSS_ARENA_READY_MAX_ATTEMPTS = 60;
    private static final int BOSS_AI_CHOICE_RETRY_MAX_ATTEMPTS = 20;
    /**
     * Consecutive ready polls needed before the boss battle is started; five in a row at 100 ms
     * means the players must stay in place for about 400 ms.
     */
    private static final int BOSS_ARENA_READY_REQUIRED_STREAK = 5;
    private static final int BOSS_STARTUP_REPAIR_MAX_ATTEMPTS = 6;
    /**
     * Upper bound on registry verification passes after a boss battle ends.
     */
    private static final int BOSS_END_VERIFY_MAX_ATTEMPTS = 4;
    /**
     * Persistent-data flag on the boss Pokémon marking that its aura loop is already scheduled, so
     * ensureBossWorldAuraLoop never starts a second loop for the same entity.
     */
    private static final String BOSS_WORLD_AURA_ACTIVE_KEY = "battle_tower_world_aura_active";

    /**
     * Each missing-piece branch of runBossStartupRepair gives up once the state's attempt reaches
     * this value, for example when the player actor never appears.
     */
    private static final int BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS = 6;
    /**
     * Milliseconds a boss battle may stay in initialization, counted from createdAtMs, before
     * runBossStartupRepair stops polling and falls through to its recovery checks.
     */
    private static final int BOSS_STARTUP_INITIALIZING_TIMEOUT_MS = 10000;
    
    // Active battle sessions
    /**
     * Sessions are keyed by player UUID, and that key is what the already-in-battle check in
     * startBattle looks at.
     * Keyed by player UUID, so each player has at most one session.
     * Keyed by player UUID. Several players can share one battleId, so battle-level cleanup must
     * scan the values rather than look up by key.
     */
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>(); // Holds the runtime session for each player.

    /**
     * Battle ids started by this manager. isBattleTowerBattle reads it, and unregisterBattleId
     * drops an id only once no session in activeSessions still points at it.
     */
    private static final Set<UUID> activeBattleIds = new HashSet<>();

    /**
     * Holds players who are in a boss arena whose battle has not started yet. Unlike the other
     * collections here, it is backed by a ConcurrentHashMap.
     * Tracks players who still need to enter their opening boss-arena battle.
     * This holds the UUIDs of players whose boss-arena start is still in progress. A concurrent
     * set is used because it is read and cleared from scheduled callbacks.
     */
    private static final Set<UUID> pendingBossArenaStartPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Phase-2 boss transitions keyed by player UUID.
    /**
     * All phase-2 state is keyed by participant UUID, and cancelling a transition clears all five
     * for each member.
     * Players whose current win opens a boss's second phase instead of ending the battle.
     */
    private static final Set<UUID> BOSS_PHASE2_PENDING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps every participant to the same immutable set holding the whole phase-2 group, so
     * handlePendingPhaseBossDisconnect can cancel everyone from any one member's UUID.
     */
    private static final Map<UUID, Set<UUID>> BOSS_PHASE2_GROUPS = new ConcurrentHashMap<>();
    // Preserved phase-2 team per player.
    private static final Map<UUID, List<BattlePokemon>> BOSS_PHASE2_TEAMS = new ConcurrentHashMap<>();
    // UUID of the player's active Pokémon at the transition; it is sent out first in phase 2.
    private static final Map<UUID, UUID> BOSS_PHASE2_ACTIVE_POKEMON = new ConcurrentHashMap<>();
    /**
     * Cleared together with the other per-participant phase-2 entries on transition start, cancel,
     * win and loss.
     */
    private static final Set<UUID> BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keyed by battle id. restoreForcedLevels removes the entry in a finally block, so each
     * battle's original levels are restored at most once.
     */
    private static final Map<UUID, ForcedLevelSnapshot> forcedLevelSnapshots = new HashMap<>();
    /**
     * Lets releaseArenaReservation find the arena to free from a battle id alone.
     */
    private static final Map<UUID, String> battleArenaByBattleId = new HashMap<>();
    /**
     * Arena ids currently in use. This set is passed to selectArena and filled by reserveArena.
     * Arena ids in use. Arena selection reads this set so that two battles are not placed in the
     * same arena.
     */
    private static final Set<String> occupiedArenaIds = new HashSet<>();
    /**
     * One repair state per battle id. Every update goes through replace or remove with the
     * expected old instance, so a scheduled callback holding a stale copy cannot overwrite a newer
     * state or bring back a removed one.
     */
    private static final Map<UUID, BossStartupRepairState> pendingBossStartupRepairs = new ConcurrentHashMap<>();
    /**
     * Battle ids that already have an AI choice retry loop scheduled; a failed add in
     * deferBossOpeningAiChoice prevents a second loop for the same battle.
     */
    private static final Set<UUID> pendingBossAiChoiceRetries = ConcurrentHashMap.newKeySet();
    /**
     * Reference count per boss actor UUID. The boss Pokémon's UUID is the actor id in every
     * participant's battle, so a three-player fight registers the same key three times and each
     * battle start or failure decrements it once.
     */
    private static final Map<UUID, Integer> pendingBossOpeningAiActorCounts = new ConcurrentHashMap<>();
    /**
     * Links a started battle to its boss actor id so clearPendingBossOpeningAiTracking can
     * decrement the right counter when only the battle id is known.
     */
    private static final Map<UUID, UUID> pendingBossOpeningAiActorsByBattleId = new ConcurrentHashMap<>();
    /**
     * These are seeded before a boss battle starts and cleared after 15 seconds.
     * These two maps are concurrent, unlike the others. ConcurrentHashMap rejects null keys, which
     * is why the getters below guard against a null id.
     */
    private static final Map<UUID, Vec3> pendingBossActorInitialPositions = new ConcurrentHashMap<>();
    /**
     * Keyed by the battle clone's Pokémon UUID, holding where that Pokémon should appear when sent
     * out; seedPendingBossStartPositions fills it and removes its entries 15 seconds later.
     */
    private static final Map<UUID, Vec3> pendingBossPokemonSendOutPositions = new ConcurrentHashMap<>();

    /**
     * Where a player stood at the terminal before any arena teleport. dimension, returnPos,
     * returnYaw and returnPitch send them back; terminalPos is where the trainer or boss spawns
     * when no arena is used.
     */
    private record TerminalOrigin(
        ResourceKey<Level> dimension,
        BlockPos terminalPos,
        Vec3 returnPos,
        float returnYaw,
        float returnPitch
    ) {}

    /**
     * Bundles the battle trainer with the visual entity and the Zombie that are created alongside
     * it.
     * Holds what createTrainer built. The visual entity and the dummy are kept so the session can
     * refer to them later.
     * The trainer references the dummy entity, which is never added to the world, while the visual
     * entity is spawned and tracked.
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
     * One per player in a battle. Co-op players get two sessions sharing battleId, trainer
     * entities and opponent team; boss sessions leave trainerEntity and dummyEntity null and hold
     * the shared boss Pokémon as their only opponent entry.
     */
    public static class BattleTowerSession {
        public final UUID battleId;
        public final UUID playerUUID;
        public final int floor;
        public final Pokemon[] opponentTeam;
        public final BattleTowerTrainerEntity trainerEntity;
        public final Zombie dummyEntity;
        public final String arenaId;
        public final ResourceKey<Level> returnDimension;
        public final Vec3 returnPos;
        public final float returnYaw;
        public final float returnPitch;
        /**
         * When true, returnPlayerToTerminalIfNeeded moves the player back to returnPos; when false
         * the player fought at the terminal and is left where they are.
         */
        public final boolean teleportedToArena;
        public final boolean bossEncounter;
        /**
         * UUIDs of Pokémon in this battle, handed to cleanupTrackedPokemon to discard leftover
         * entities. It is a mutable set so the starters can fill it after construction.
         */
        public final Set<UUID> trackedPokemon = new HashSet<>();

        public BattleTowerSession(UUID battleId, UUID playerUUID, int floor, Pokemon[] opponentTeam,
                                  BattleTowerTrainerEntity trainerEntity, Zombie dummyEntity,
                                  String arenaId, ResourceKey<Level> returnDimension, Vec3 returnPos,
                                  float returnYaw, float returnPitch, boolean teleportedToArena,
                                  boolean bossEncounter) {
            this.battleId = battleId;
            this.playerUUID = playerUUID;
            this.floor = floor;
            this.opponentTeam = opponentTeam;
            this.trainerEntity = trainerEntity;
            this.dummyEntity = dummyEntity;
            this.arenaId = arenaId;
            this.returnDimension = returnDimension;
            this.returnPos = returnPos;
            this.returnYaw = returnYaw;
            this.returnPitch = returnPitch;
            this.teleportedToArena = teleportedToArena;
            this.bossEncounter = bossEncounter;
        }
    }

    /**
     * True only for a boss session whose first opponent is the phase-1 form of a two-phase boss on
     * this floor; a null session, a non-boss session or an empty opponent array yields false.
     */
    private static boolean isPhaseBossPhase1Session(final BattleTowerSession session) {
        if (session == null || !session.bossEncounter || session.opponentTeam == null || session.opponentTeam.length == 0) {
            return false;
        }

        final Pokemon first = session.opponentTeam[0];
        return first != null && BossBattleTeams.isTwoPhaseBossPhase1(session.floor, first.getSpecies().getName());
    }

    /**
     * Flags each live player so onBattleWin returns early for them while phase 2 is being set up;
     * null entries and removed players are skipped.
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
        // Returns true only when every check passes. Each rejecting branch messages the player and
        // returns false before any data is changed or saved.
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        // Boss mode depends on Mega Showdown being loaded, so it is refused here before the party
        // is even read.
        if (settings.getBattleMode().isBoss() && !BattleTower.isMegaShowdownAvailable()) {
            player.sendSystemMessage(
                TranslationHelper.translate("boss.requires_mega_showdown")
                    .withStyle(net.minecraft.ChatFormatting.RED)
            );
            return false;
        }

        // A team cannot be locked again while a run is already active.
        if (data.isRunActive()) {
            player.sendSystemMessage(
                TranslationHelper.translate("team.already_locked")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW)
            );
            return false;
        }

        // Get player party
        final List<Pokemon> validPokemon = new ArrayList<>();
        // Party access is wrapped so that a storage failure becomes a chat error and a false
        // result instead of an exception.
        try {
            final com.cobblemon.mod.common.api.storage.party.PlayerPartyStore party = 
                Cobblemon.INSTANCE.getStorage().getParty(player);
            
            for (int i = 0; i < party.size(); i++) {
                final Pokemon pokemon = party.get(i);
                // Fainted Pokémon are left out, so they count toward neither the minimum nor the
                // maximum and are not captured in the snapshot.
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

        // An all-fainted or empty party is rejected without sending any message.
        if (validPokemon.isEmpty()) {
            return false;
        }

        final int minRequired;
        final int maxRequired;
        // In boss mode minimum and maximum are both the configured per-player cap, so only an
        // exact count is accepted.
        if (settings.getBattleMode().isBoss()) {
            minRequired = settings.getBossPartyPokemonCap();
            maxRequired = settings.getBossPartyPokemonCap();
        } else {
            minRequired = settings.getBattleMode().getMinPokemon();
            maxRequired = settings.getBattleMode().getMaxPokemon();
        }

        // A wrong boss count gets a message chosen by player count clamped to 1..3; a configured
        // count of 0 is treated as 1 and 5 as 3.
        if (settings.getBattleMode().isBoss() && validPokemon.size() != maxRequired) {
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

        // Non-boss modes take their bounds from the battle mode, and the mode's display name is
        // included in the message.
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
        // Held items are compared by registry id; empty stacks are skipped, so any number of
        // Pokémon may hold nothing.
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

        // Boss-mode bans are checked regardless of the legendary setting; the first banned species
        // found is reported.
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

        // The general ban list only applies when legendaries are not allowed in these settings.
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
            // Counts restricted Pokémon and remembers the first one so the message can name it.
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
            
            // Example: maxLegendaries 1 with two restricted Pokémon fails with the limit message
            // showing 2 and 1; maxLegendaries 0 with one restricted Pokémon fails with the
            // restricted message naming that Pokémon and its reason.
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
        // The snapshot holds only the non-fainted Pokémon gathered above; startBattle later
        // compares the live party against it.
        snapshot.captureTeam(validPokemon, player.getUUID());

        // The team is locked, the task system is notified and the data saved, in that order,
        // before the confirmation messages go out.
        data.lockInTeam(snapshot, settings);
        BattleTowerTaskHandler.onTeamLockedIn(player, settings);
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(
            TranslationHelper.translate("team.locked")
                .withStyle(net.minecraft.ChatFormatting.GREEN)
        );
        // Boss mode shows the fixed words Coop and Boss in place of the battle mode and team mode
        // names.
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
        // Unlocking needs a locked team and no active run; either failing check only messages the
        // player.
        final PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        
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
        
        // Clears the locked team and pending settings, then saves so the unlock survives a
        // restart.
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
        // Three outcomes: a locked team with no run is cleared silently, no locked team and no run
        // gets a message, and an active run is ended and scored.
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        // Locked but not started: the pending run is dropped and saved with no messages or BP
        // award.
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
            // While the boss instance is still running, the forfeit is handed to it and this
            // method returns at once; the run is not scored here and none of the later steps run.
            if (session.bossEncounter) {
                final BossInstance instance = BossInstance.getForBattle(session.battleId);
                if (instance != null && !instance.isFinished()) {
                    instance.forfeitByPlayer(player.getUUID());
                    return;
                } else {
                    // A finished or missing boss instance is treated like a normal session: remove
                    // it, drop the battle id and clear any phase visuals.
                    activeSessions.remove(player.getUUID());
                    unregisterBattleId(session.battleId);
                    clearBossPhaseVisuals(player, session.floor, "forfeit");
                }
            } else {
                // Removing the session before unregisterBattleId lets the battle id and arena be
                // released once no other session uses them.
                activeSessions.remove(player.getUUID());
                unregisterBattleId(session.battleId);
            }
            // End the battle through RCT API
            try {
                // The battle is ended through the RCT API's battle state; any failure is only
                // logged so the rest of the cleanup still runs.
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

            // Forced levels are restored before entity cleanup so the real party gets its original
            // levels back.
            restoreForcedLevels(session.battleId, player.getServer());
            
            BattleTower.cleanupBattle(session.battleId);
            cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());
            
            // Also discard the entity directly as extra safety measure
            if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
                // The trainer entity is also discarded here directly, in addition to the battle
                // cleanup above.
                session.trainerEntity.discard();
            }

            if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
                session.dummyEntity.discard();
            }

            // Only sessions that were teleported to an arena move the player back.
            returnPlayerToTerminalIfNeeded(player, session);
        }

        // Floors cleared is the current floor minus one, captured before forfeitRun is called;
        // standing on floor 5 reports 4.
        final int floorsReached = data.getCurrentFloor() - 1;
        final BattleSettings completedSettings = data.getBattleSettings();
        final int earnedBP = data.forfeitRun();

        // Both the generic completion hook and the forfeit-specific hook fire, using the settings
        // captured before the run was forfeited.
        BattleTowerTaskHandler.onRunCompleted(player, completedSettings);
        BattleTowerTaskHandler.onRunForfeited(player, completedSettings);

        // Clear team tracker reservations when run ends
        battle.tower.data.TeamTracker.clearUsedTeams(player.getUUID());
        
        // Remove from active player tracker
        battle.tower.data.ActivePlayerTracker.removeSession(player.getUUID());

        // Saved after the tracker updates so the stored data reflects the forfeited run.
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(
            TranslationHelper.translate("run.forfeited", floorsReached)
                .withStyle(net.minecraft.ChatFormatting.RED)
        );
        player.sendSystemMessage(
            TranslationHelper.translate("result.bp_earned", earnedBP)
                .withStyle(net.minecraft.ChatFormatting.GOLD)
        );
        // The player's own data is synced first, then every online player receives the updated
        // active-player list.
        NetworkHelper.sendDataToClient(player);
        broadcastActivePlayersToAll(player.getServer());
    }
    

    /**
     * Start a new battle at current floor for a given player.
     *
     * @param player The player to battle
     * @param blockPos The terminal block position
     * @return BattleTowerSession if successful, null if failed
     */
    public static BattleTowerSession startBattle(ServerPlayer player, BlockPos blockPos) {
        // Stale sessions or registry battles are cleared before the already-in-battle checks, so a
        // leftover session from a battle that has ended does not block a new start.
        preparePlayerForBattleStart(player);

        // Check if player already has an active battle
        if (activeSessions.containsKey(player.getUUID())) {
            player.sendSystemMessage(TranslationHelper.translate("battle.already_in_battle").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }
        // Players still waiting for a boss arena start have no session yet, so this second guard
        // keeps them from starting another battle.
        if (pendingBossArenaStartPlayers.contains(player.getUUID())) {
            player.sendSystemMessage(TranslationHelper.translate("battle.already_in_battle").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }

        // Checks below run in order: locked team, run cooldown (only for a new run), battle
        // initiation cooldown, then the party snapshot.
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());

        // Check if party is locked in
        if (!data.isPartyLockedIn()) {
            player.sendSystemMessage(TranslationHelper.translate("team.not_locked").withStyle(net.minecraft.ChatFormatting.RED));
            return null;
        }

        // Check cooldown only for starting a NEW run; existing runs can continue
        if (!data.isRunActive()) {
            int remainingCooldown = data.getRemainingCooldown();

            // Remaining cooldown is in seconds; 125 is shown as "2m 5s" and 45 as "45s".
            if (remainingCooldown > 0) {
                // Format time for display
                int minutes = remainingCooldown / 60;
                int seconds = remainingCooldown % 60;
                String timeStr = minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";
                // Besides the message, the pending run is cleared, saved and synced, so the player
                // has to lock a team again after the cooldown.
                player.sendSystemMessage(TranslationHelper.translate("run.cooldown", timeStr).withStyle(net.minecraft.ChatFormatting.RED));

                // Clear pending run to prevent further attempts until cooldown is over
                data.clearPendingRun();
                TowerDataManager.savePlayerData(player.getUUID());

                // Sync pending run cleared to client
                NetworkHelper.sendDataToClient(player);
                return null;
            }
        }

        // The initiation cooldown applies to every battle, whether the run is new or continuing.
        if (data.isOnBattleInitiationCooldown()) {
            player.sendSystemMessage(TranslationHelper.translate("battle.initiation_cooldown").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }

        // Start a new run if not already active
        if (!data.isRunActive()) {
            // Only the first battle of a run starts it, fires the run-start task hook and saves
            // immediately.
            data.startRun();
            // Notify task system of new run
            battle.tower.tasks.BattleTowerTaskHandler.onRunStarted(player, data.getBattleSettings());
            TowerDataManager.savePlayerData(player.getUUID());
        }

        // Validate player's current party matches their snapshot
        TeamSnapshot snapshot = data.getTeamSnapshot();

        // A party that differs from the locked snapshot refuses the battle with two messages;
        // nothing is cleared, so restoring the party lets the player try again.
        if (!validatePartyMatchesSnapshot(player, snapshot)) {
            player.sendSystemMessage(TranslationHelper.translate("team.changed").withStyle(net.minecraft.ChatFormatting.RED));
            player.sendSystemMessage(TranslationHelper.translate("team.restore").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return null;
        }

        BattleSettings settings = data.getBattleSettings();
        int currentFloor = data.getCurrentFloor();
        // Captured before any arena teleport, so every failure path can put the player back
        // exactly where they stood.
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

            // Boss player count is clamped to 1..3, and the party must match the exact per-player
            // cap for that count.
            int requiredPlayers = Math.max(1, Math.min(3, settings.getBossPlayerCount()));
            if (!validateBossPartySize(player, requiredPlayers, true)) {
                return null;
            }

            // A one-player boss fight starts at once without joining the boss queue.
            if (requiredPlayers == 1) {
                data.recordBattleInitiation();
                return startBossBattle(List.of(player), List.of(terminalOrigin), requiredPlayers);
            }

            // Joining the queue either returns partners who were already waiting or leaves this
            // player queued; in the second case startBattle returns null.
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
                // Partners whose player is gone are skipped, and the size check below then rejects
                // the incomplete group.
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

            // Example: a three-player boss where one partner dropped yields two participants,
            // which fails this check with a generic error.
            if (participants.size() != requiredPlayers) {
                player.sendSystemMessage(TranslationHelper.translate("error.failed_battle").withStyle(net.minecraft.ChatFormatting.RED));
                return null;
            }

            // The initiation cooldown is recorded only when a battle start is actually attempted.
            data.recordBattleInitiation();
            return startBossBattle(participants, participantOrigins, requiredPlayers);
        }

        // Co-op works like the boss queue: the second player to join starts the 2v2 for both, the
        // first one only waits.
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
        // Solo mode has no queue and starts right away.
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
        // Without an arena the trainer spawns at the terminal facing the player; a player yaw of
        // 90 gives the trainer 270.
        float trainerYaw = player.getYRot() + 180.0f;
        String selectedArenaId = null;
        boolean teleportedToArena = false;

        // Occupied arenas are passed in so two battles are never placed in the same arena.
        BattleArenaService.SelectionOutcome arenaSelection = BattleArenaService.selectArena(player.getServer(), occupiedArenaIds);
        if (arenaSelection.hasArena()) {
            BattleArena arena = arenaSelection.arena();
            BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(arena);
            // On a successful teleport the trainer spawn and facing come from the arena instead of
            // the terminal.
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
        // Without the RCT API nothing can start; a player already moved to the arena is sent back
        // first.
        if (rctApi == null) {
            player.sendSystemMessage(TranslationHelper.translate("error.rct_unavailable").withStyle(net.minecraft.ChatFormatting.RED));
            BattleTower.LOGGER.error("RCT API not initialized");
            if (teleportedToArena) {
                teleportPlayerToTerminal(player, terminalOrigin);
            }
            return null;
        }

        // Check if a forced team name was flagged
        String forcedTeamName = data.consumeForcedTeamName();
        // Use result that includes trainer name
        BattleTowerTeams.TeamResult teamResult;
        // A forced team name is consumed on read, so it affects only this one battle; an unknown
        // name falls back to the floor's normal team.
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
        // An empty opponent team aborts the start and returns a teleported player to the terminal.
        Pokemon[] opponentTeam = teamResult.team;
        String trainerName = teamResult.trainerName;
        if (opponentTeam == null || opponentTeam.length == 0) {
            player.sendSystemMessage(TranslationHelper.translate("error.failed_team").withStyle(net.minecraft.ChatFormatting.RED));
            if (teleportedToArena) {
                teleportPlayerToTerminal(player, terminalOrigin);
            }
            return null;
        }

        // Handle Forced Levels
        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;
        
        // Set opponent levels and heal if Academy is present
        if (forcedLevel > 0 && forcedLevel <= 100 && isAcademyPresent()) {
            // Opponent levels are forced and healed only when isAcademyPresent finds the longer
            // BattleFormat.copy overload; otherwise the format-level adjustment below is relied on
            // alone.
            for (Pokemon p : opponentTeam) {
                if (p != null) {
                    p.setLevel(forcedLevel);
                    p.heal();
                }
            }
        }

        // Unless NPC megas are allowed, mega stones are removed from the opponents before the
        // trainer is built.
        if (!BattleTowerConfig.get().allowNpcMega) {
            stripMegaStones(opponentTeam);
        }

        // Create NPC trainer and visual entity
        TrainerResult trainerResult = createTrainer(player, trainerSpawnPos, trainerYaw, currentFloor, opponentTeam, settings, trainerName);

        // A missing trainer stops the start with an error, returning the player to the terminal if
        // they were teleported.
        if (trainerResult == null || trainerResult.trainer == null) {
            player.sendSystemMessage(TranslationHelper.translate("error.failed_trainer").withStyle(net.minecraft.ChatFormatting.RED));
            if (teleportedToArena) {
                teleportPlayerToTerminal(player, terminalOrigin);
            }
            return null;
        }

        TrainerNPC trainer = trainerResult.trainer;
        BattleTowerTrainerEntity trainerEntity = trainerResult.visualEntity;
        Zombie dummyEntity = trainerResult.dummyEntity;

        // Prepare battle rules
        BattleRules.Builder rulesBuilder = new BattleRules.Builder();
        
        // Item usage limit from config (scaled by floor)
        int maxItemUses = ItemUsageConfig.get().getMaxItemUsesForFloor(currentFloor);
        // Item use limit scales with the floor through the item usage config.
        rulesBuilder.withMaxItemUses(maxItemUses);

        // Adjust levels on both sides in forced level mode
        if (settings.getLevelMode().isForced()) {
             // In forced-level mode RCT is told to adjust both sides' levels as well.
             rulesBuilder.withAdjustPlayerLevels(true);
             rulesBuilder.withAdjustNPCLevels(true);
        }
        BattleRules battleRules = rulesBuilder.build();

        // Select battle format based on mode
        BattleFormat rctFormat;
        // DOUBLES and COOP_DOUBLES map to Gen 9 doubles; every other mode, including plain
        // singles, uses Gen 9 singles.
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
        
        // Starts as the RCT format's Cobblemon format and is replaced by a level-adjusted copy
        // only when a valid forced level is set.
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = baseFormat;
        
        // Levels outside 1..100 are ignored. With a valid level the real party Pokémon may be
        // forced and their original levels kept under the player's UUID for restoration.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            if (isAcademyPresent()) {
                // Apply forced levels to the player's Pokemon and remember the originals
                Map<UUID, Integer> originalLevels = applyForcedLevelFallback(player, forcedLevel);
                // An empty map means the party could not be read or held nothing, so no snapshot
                // entry is kept.
                if (!originalLevels.isEmpty()) {
                    forcedLevelSnapshot.put(player.getUUID(), originalLevels);
                }
            }

            // Apply format-level adjustment
            cobblemonFormat = copyBattleFormatWithLevel(cobblemonFormat, forcedLevel);
        }

        TrainerPlayer playerTrainer = new TrainerPlayer(player);
        final com.cobblemon.mod.common.battles.BattleFormat finalFormat = cobblemonFormat;
        // One player trainer against one NPC trainer; the format supplier always returns the same
        // format.
        UUID battleId = rctApi.getBattleManager().startBattle(
            List.of(playerTrainer),
            List.of(trainer),
            () -> finalFormat,
            battleRules
        );

        // Cleanup temporary player level modifications if battle start failed
        if (battleId == null && !forcedLevelSnapshot.isEmpty()) {
            // If the start failed there is no battle id to store the snapshot under, so the real
            // party's levels are restored immediately.
            restoreForcedLevelsSnapshot(forcedLevelSnapshot, player.getServer());
        }

        if (battleId != null) {
            if (!forcedLevelSnapshot.isEmpty()) {
                // Stored under the new battle id so onBattleWin, onBattleLoss, forfeitRun and
                // stale cleanup can restore levels later.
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
            // Every Pokémon on every actor is tracked so cleanup can later find its entities; a
            // failure here is logged and the session is still created with what was collected.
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
            // The session is stored before reserveArena, and unregisterBattleId later frees the
            // arena only once no session refers to this battle.
            session.trackedPokemon.addAll(trackedPokemon);
            activeSessions.put(player.getUUID(), session);
            activeBattleIds.add(battleId);
            reserveArena(battleId, selectedArenaId);

            // Update active player session info
            ActivePlayerTracker.updateSession(player.getUUID(), player.getName().getString(), currentFloor, settings.getBattleMode().name());

            // Broadcast updated activity to all connected clients
            broadcastActivePlayersToAll(player.getServer());

            // Success reports the floor being fought and returns the new session.
            player.sendSystemMessage(TranslationHelper.translate("battle.floor", currentFloor).withStyle(net.minecraft.ChatFormatting.GOLD));
            return session;
        } else {
            // Failure after the trainer was created: the player is sent back if teleported and
            // told the battle failed.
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
        // Participants and origins are matched by index, so the lists must be non-empty and the
        // same length.
        if (participants == null || participants.isEmpty() || participantOrigins == null
                || participantOrigins.size() != participants.size()) {
            return null;
        }

        // The first participant is the host; floor, settings and forced level all come from the
        // host's data.
        ServerPlayer host = participants.get(0);
        PlayerTowerData hostData = TowerDataManager.getPlayerData(host.getUUID());
        int currentFloor = hostData.getCurrentFloor();
        BattleSettings settings = hostData.getBattleSettings();
        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;

        // Every participant's party size is checked again, since partners may have changed their
        // party while queued.
        for (ServerPlayer participant : participants) {
            if (!validateBossPartySize(participant, requiredPlayers, true)) {
                return null;
            }
        }

        String selectedArenaId = null;
        boolean teleportedToArena = false;
        // Without an arena the boss spawns at the host's terminal.
        BlockPos bossSpawnPos = participantOrigins.get(0).terminalPos();
        List<BlockPos> arenaParticipantPositions = new ArrayList<>();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> arenaDimension = null;

        BattleArenaService.SelectionOutcome arenaSelection =
                BattleArenaService.selectArena(host.getServer(), occupiedArenaIds);
        if (arenaSelection.hasArena()) {
            BattleArena arena = arenaSelection.arena();
            BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(arena);

            // Teleports stop at the first failure; the indexes already moved are sent back and the
            // boss fight then runs at the host's terminal.
            List<Integer> teleportedIndexes = new ArrayList<>();
            boolean allTeleported = true;
            for (int i = 0; i < participants.size(); i++) {
                ServerPlayer participant = participants.get(i);
                // Arena slot depends on participant count and index; see
                // getBossBattlePositionForParticipant.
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

            // The arena is used only when every participant arrived there.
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

        // Copies give the scheduled callbacks their own lists, independent of the caller's.
        List<ServerPlayer> startupParticipants = new ArrayList<>(participants);
        List<TerminalOrigin> startupOrigins = new ArrayList<>(participantOrigins);
        List<BlockPos> startupArenaParticipantPositions = new ArrayList<>(arenaParticipantPositions);
        final String startupArenaId = selectedArenaId;
        final BlockPos startupBossSpawnPos = bossSpawnPos;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> startupArenaDimension =
            arenaDimension;

        // After an arena teleport the start is deferred until players stand still, and the pending
        // flag blocks another startBattle meanwhile. This path returns null even though the battle
        // will start later.
        if (teleportedToArena) {
            for (ServerPlayer participant : startupParticipants) {
                if (participant != null) {
                    pendingBossArenaStartPlayers.add(participant.getUUID());
                }
            }

            scheduleBossArenaStartupWhenReady(
                host.getServer(),
                startupParticipants,
                startupOrigins,
                requiredPlayers,
                currentFloor,
                forcedLevel,
                startupArenaId,
                startupArenaDimension,
                startupBossSpawnPos,
                startupArenaParticipantPositions,
                BOSS_ARENA_READY_MAX_ATTEMPTS,
                0
            );
            return null;
        }

        // Without an arena the fight starts at once at the terminal, with teleportedToArena false.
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
    /**
     * Spawns the shared world boss, starts one Cobblemon singles battle per participant against
     * its own clone of the boss, and sets the shared BossInstance end callback. Returns the first
     * session, or null after rolling every participant back if any battle fails to start.
     */
    private static BattleTowerSession completeBossBattleStartup(List<ServerPlayer> participants,
                                                     List<TerminalOrigin> participantOrigins,
                                                     int requiredPlayers,
                                                     int currentFloor,
                                                     int forcedLevel,
                                                     String selectedArenaId,
                                                     boolean teleportedToArena,
                                                     BlockPos bossSpawnPos,
                                                     List<BlockPos> arenaParticipantPositions) {
        if (participants == null || participants.isEmpty() || participantOrigins == null || participantOrigins.size() != participants.size()) {
            return null;
        }

        ServerPlayer host = participants.get(0);
        // A host who logged out or was removed while the arena start waited means nothing starts.
        if (host == null || host.isRemoved() || host.getServer() == null) {
            return null;
        }

        // Species, display name and boss Pokémon all come from the floor's boss configuration.
        String bossSpecies = BossBattleTeams.getBossSpeciesForFloor(currentFloor);
        String bossName = BossBattleTeams.getBossNameForSpecies(bossSpecies);
        Pokemon worldBossPokemon = BossBattleTeams.getBossForSpecies(bossSpecies, currentFloor);
        if (forcedLevel > 0 && forcedLevel <= 100) {
            worldBossPokemon.setLevel(forcedLevel);
            worldBossPokemon.heal();
        }
        // Each participant fights the boss in its own Gen 9 singles battle, level-adjusted when a
        // forced level is set.
        com.cobblemon.mod.common.battles.BattleFormat bossBattleFormat = com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES();
        if (forcedLevel > 0 && forcedLevel <= 100) {
            bossBattleFormat = copyBattleFormatWithLevel(bossBattleFormat, forcedLevel);
        }

        ServerLevel bossLevel = (ServerLevel) host.level();
        // One world entity represents the boss for all participants; each battle gets a separate
        // clone that points at this entity.
        PokemonEntity bossEntity = new PokemonEntity(bossLevel, worldBossPokemon, CobblemonEntities.POKEMON);

        // Hold the boss in place: invulnerable and without AI; flyers hover above the spawn point without gravity.
        boolean bossShouldFly = bossEntity.canFly();
        // Flyers hover two blocks above the spawn block; spawn y 64 puts a flyer at 66.0 and a
        // ground boss at 64.0, both centered on x and z.
        double bossSpawnX = bossSpawnPos.getX() + 0.5;
        double bossSpawnY = bossSpawnPos.getY() + (bossShouldFly ? 2.0 : 0.0);
        double bossSpawnZ = bossSpawnPos.getZ() + 0.5;
        bossEntity.setPos(bossSpawnX, bossSpawnY, bossSpawnZ);
        // The world entity is invulnerable and has no AI, so it stays where it was placed.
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
        // Persistence is required and the drop table cleared, so the entity is not despawned and
        // drops nothing.
        bossEntity.setPersistenceRequired();
        // Clear the entity-side drop table of the world boss.
        bossEntity.setDrops(new DropTable());
        // Nameplate shows the configured boss name instead of the species.
        bossEntity.setCustomName(Component.literal(bossName));
        bossEntity.setCustomNameVisible(true);
        bossLevel.addFreshEntity(bossEntity);

        // Cosmetic presentation of the world-side boss.
        applyBossVisualGlow(bossEntity);
        // Faces the average position of the live participants.
        orientBossTowardPlayers(bossEntity, participants);
        applyBossSpawnShockwave(bossLevel, new Vec3(bossSpawnX, bossSpawnY, bossSpawnZ), participants);

        // The shared pool is base max HP times the floor multiplier; 300 HP with a multiplier of 3
        // gives a pool of 900.
        worldBossPokemon.setCurrentHealth(worldBossPokemon.getMaxHealth());
        float baseEntityHp = worldBossPokemon.getMaxHealth();
        float sharedMaxHp = baseEntityHp * BossBattleTeams.getBossHpMultiplier(currentFloor);
        BossInstance bossInstance = new BossInstance(currentFloor, bossName, sharedMaxHp, baseEntityHp, participants, bossEntity);

        // Start the idle aura loop around the boss.
        ensureBossWorldAuraLoop(bossEntity);

        // Every live participant gets the same announcement.
        Component announcement = Component.literal("A " + bossName + " appears! Defeat it together!")
            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        for (ServerPlayer participant : participants) {
            if (participant != null && !participant.isRemoved()) {
                participant.sendSystemMessage(announcement);
            }
        }

        // Capture final copies for inner lambda
        final String finalSelectedArenaId = selectedArenaId;
        // Final copies are captured for the end callback and for the per-participant loop.
        final boolean finalTeleportedToArena = teleportedToArena;
        final BlockPos finalBossSpawnPos = bossSpawnPos;
        final List<BlockPos> finalArenaParticipantPositions = new ArrayList<>(arenaParticipantPositions);
        // Decides whether a win ends the fight or opens phase 2.
        final boolean isPhaseBossPhase1 = BossBattleTeams.isTwoPhaseBossPhase1(currentFloor, bossSpecies);

        // Minimum and maximum are both the cap, so each player must bring exactly that many usable
        // Pokémon.
        int minPerPlayer = getBossPartyMinRequired(requiredPlayers);
        int maxPerPlayer = getBossPartyCap(requiredPlayers);
        BattleTowerSession firstSession = null;
        int startedCount = 0;
        List<PokemonBattle> startedBattles = new ArrayList<>();

        // Any participant skipped below leaves startedCount short of the total, which triggers the
        // full rollback after the loop.
        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer participant = participants.get(i);
            if (participant == null || participant.isRemoved()) {
                continue;
            }

            TerminalOrigin origin = participantOrigins.get(i);

            // Arena stand position is the center of that participant's target block; it stays null
            // when the fight is not in an arena.
            Vec3 arenaStandPos = null;
            if (finalTeleportedToArena && i < finalArenaParticipantPositions.size() && finalArenaParticipantPositions.get(i) != null) {
                BlockPos playerArenaPos = finalArenaParticipantPositions.get(i);
                arenaStandPos = new Vec3(playerArenaPos.getX() + 0.5, playerArenaPos.getY(), playerArenaPos.getZ() + 0.5);
            }

            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(participant);
            List<BattlePokemon> battleTeam = new ArrayList<>();
            for (int slot = 0; slot < party.size(); slot++) {
                Pokemon p = party.get(slot);
                if (p != null && !p.isFainted()) {
                    // The battle uses copies of the party; forced levels are applied only to the
                    // copies, so boss battles never change the real party's levels.
                    BattlePokemon battlePokemon = BattlePokemon.Companion.safeCopyOf(p);
                    // Each copy is set to the inactive state before the battle starts.
                    preserveBattleCloneOwnership(p, battlePokemon);
                    if (forcedLevel > 0 && forcedLevel <= 100) {
                        battlePokemon.getEffectedPokemon().setLevel(forcedLevel);
                        battlePokemon.getEffectedPokemon().heal();
                    }
                    battleTeam.add(battlePokemon);
                }
            }

            // A party that no longer matches the exact cap skips this participant, which later
            // rolls back the whole fight.
            if (battleTeam.size() < minPerPlayer || battleTeam.size() > maxPerPlayer) {
                BattleTower.LOGGER.error("Player {} does not satisfy boss party requirements: usable={} required=[{}, {}]",
                        participant.getName().getString(), battleTeam.size(), minPerPlayer, maxPerPlayer);
                continue;
            }

            // One boss battle clone per player.
            BattlePokemon bossBattlePokemon = createBossBattlePokemon(worldBossPokemon, bossEntity, participant.getServer(), "phase1");
            // A failed boss clone also skips this participant and leads to rollback.
            if (bossBattlePokemon == null) {
                BattleTower.LOGGER.error("Failed to create phase-1 boss battle clone for player {}",
                        participant.getName().getString());
                continue;
            }

            // Positions are seeded before the battle starts, so the public position getters can
            // answer during the battle's startup.
            if (arenaStandPos != null && !battleTeam.isEmpty()) {
                seedPendingBossStartPositions(participant.getServer(), participant.getUUID(), arenaStandPos,
                        battleTeam.getFirst(), worldBossPokemon.getUuid(), bossBattlePokemon, bossSpawnPos);
            }

            PlayerBattleActor playerActor = new PlayerBattleActor(participant.getUUID(), battleTeam);
            // The boss actor's id is the shared boss Pokémon's UUID in every participant's battle,
            // with five times the default flee distance.
            PokemonBattleActor wildActor = new PokemonBattleActor(
                    worldBossPokemon.getUuid(),
                    bossBattlePokemon,
                    Cobblemon.config.getDefaultFleeDistance() * 5.0F,
                    createBossWildBattleAI(currentFloor)
            );

            // Registered before the start, so deferBossOpeningAiChoice can recognize this actor's
            // first choice request.
            registerPendingBossOpeningAiActor(worldBossPokemon.getUuid());
            BattleStartResult startResult;
            // startBattle is looked up by reflection and called on BattleRegistry.INSTANCE unless
            // it is static, in which case the receiver is null.
            try {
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
                // When the start throws, the pending AI count registered above is given back
                // before skipping this participant.
                clearPendingBossOpeningAiTracking(null, worldBossPokemon.getUuid());
                BattleTower.LOGGER.error("Failed to invoke BattleRegistry.startBattle via reflection", e);
                continue;
            }

            // Only a SuccessfulBattleStart records the battle; any other result falls to the else
            // branch below.
            if (startResult instanceof SuccessfulBattleStart successResult) {
                UUID battleId = successResult.getBattle().getBattleId();
                PokemonBattle battle = successResult.getBattle();
                // Links the new battle id to the boss actor so later clears by battle id decrement
                // the right counter.
                registerPendingBossOpeningAiBattle(battleId, worldBossPokemon.getUuid());
                startedBattles.add(battle);
                
                // Reposition immediately and schedule a stabilization pass
                if (arenaStandPos != null) {
                    // Send-out positions are applied now and then re-checked repeatedly by the
                    // stabilization loop.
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

                // The battle joins the shared boss instance and every tracking set before the
                // session is created.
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

                // The session stores the player's battle copies so cleanup can find their
                // entities.
                for (BattlePokemon bp : battleTeam) {
                    session.trackedPokemon.add(bp.getEffectedPokemon().getUuid());
                }
                activeSessions.put(participant.getUUID(), session);

                ActivePlayerTracker.updateSession(participant.getUUID(), participant.getName().getString(), currentFloor, "BOSS");
                // Starts the delayed repair loop that unsticks a battle stuck in startup.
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

        // All participants must start, otherwise the boss is aborted and every participant's
        // session and tracker entry removed.
        if (startedCount != participants.size() || firstSession == null) {
            bossInstance.abortStartup();

            for (int i = 0; i < participants.size(); i++) {
                ServerPlayer participant = participants.get(i);
                if (participant == null) {
                    continue;
                }

                activeSessions.remove(participant.getUUID());
                ActivePlayerTracker.removeSession(participant.getUUID());

                // Players still online are returned to the terminal and told the battle failed.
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

        // Runs once when the shared boss fight ends, branching into loss, phase-2 transition or
        // final win.
        bossInstance.setOnEnd(playersWon -> {
            // A loss ends the run for every participant still online.
            if (!playersWon) {
                for (ServerPlayer participant : participants) {
                    if (participant != null && !participant.isRemoved()) {
                        onBattleLoss(participant);
                    }
                }
                return;
            }

            // A phase-1 win opens phase 2 instead of scoring the floor.
            if (isPhaseBossPhase1) {
                // Mark the group as pending phase 2 before the transition.
                Set<UUID> phase2Group = new HashSet<>();
                // Players are marked pending before the transition, so onBattleWin calls made by
                // battle-end events in between return early.
                for (ServerPlayer participant : participants) {
                    if (participant != null && !participant.isRemoved()) {
                        BOSS_PHASE2_PENDING.add(participant.getUUID());
                        phase2Group.add(participant.getUUID());
                    }
                }
                if (!phase2Group.isEmpty()) {
                    // One immutable snapshot is shared by every member's entry, so any member's
                    // disconnect finds the whole group.
                    Set<UUID> groupSnapshot = Set.copyOf(phase2Group);
                    for (UUID participantId : groupSnapshot) {
                        BOSS_PHASE2_GROUPS.put(participantId, groupSnapshot);
                    }
                }
                // The transition uses the phase-1 arena, spawn point and origins.
                triggerBossPhase2(currentFloor, participants, participantOrigins, finalSelectedArenaId,
                        finalTeleportedToArena, finalBossSpawnPos, host.getServer(), bossInstance);
                return;
            }

            // Players won the final phase.
            for (ServerPlayer participant : participants) {
                // Final-phase win: each online participant's run advances.
                if (participant != null && !participant.isRemoved()) {
                    onBattleWin(participant);
                }
            }
        });

        // The arena is reserved under the first session's battle id only, so it is freed when that
        // battle id has no session left.
        reserveArena(firstSession.battleId, selectedArenaId);
        // Phase-1 music and the Giratina presentation are sent only for two-phase bosses, and only
        // to players still online.
        if (isPhaseBossPhase1) {
            String phase1MusicEventId = BossBattleTeams.getPhase1MusicEventId(currentFloor);
            for (ServerPlayer participant : participants) {
                if (participant == null || participant.isRemoved()) {
                    continue;
                }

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
    /**
     * Does nothing when the player has no server.
     */
    private static void preparePlayerForBattleStart(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        // Delegates to cleanupStaleBattleState, which may remove this player's session or stop a
        // registry battle.
        cleanupStaleBattleState(player);
    }

    private static void cleanupStaleBattleState(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        // Compares this manager's session with Cobblemon's registry view of the same player.
        UUID playerId = player.getUUID();
        BattleTowerSession session = activeSessions.get(playerId);
        PokemonBattle registryBattle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);

        // Clear a leftover pending boss-arena flag when the player has neither a session nor a battle.
        if (pendingBossArenaStartPlayers.contains(playerId) && session == null && registryBattle == null) {
            // A pending boss-arena flag with neither a session nor a battle is left over and is
            // dropped.
            BattleTower.LOGGER.warn("Clearing stale pending boss startup flag for {}", player.getName().getString());
            pendingBossArenaStartPlayers.remove(playerId);
        }

        // A session is stale when the registry has no battle for the player, the battle has ended,
        // or its id differs from the session's.
        if (session != null && (registryBattle == null || registryBattle.getEnded() || !session.battleId.equals(registryBattle.getBattleId()))) {
            BattleTower.LOGGER.warn("Cleaning stale Battle Tower session for {} battle {}",
                    player.getName().getString(), session.battleId);
            cleanupDetachedSession(player, session);
            // Both are read again after cleanup so the checks below see the new state.
            session = activeSessions.get(playerId);
            registryBattle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
        }

        // No registry battle means nothing else to close.
        if (registryBattle == null) {
            return;
        }

        // A registry battle that matches the tracked session is left running.
        boolean trackedSessionMatches = session != null && registryBattle.getBattleId().equals(session.battleId);
        if (trackedSessionMatches) {
            return;
        }

        // Any registry battle the player is in that no session matches is stopped and its tower
        // state cleared, whether or not this manager started it.
        BattleTower.LOGGER.warn("Force-closing untracked Battle Tower battle {} for {}",
                registryBattle.getBattleId(), player.getName().getString());
        stopPokemonBattleSafely(registryBattle, "stale pre-start cleanup");
        BattleTower.cleanupBattle(registryBattle.getBattleId());
        unregisterBattleId(registryBattle.getBattleId());
        restoreForcedLevels(registryBattle.getBattleId(), player.getServer());
        NetworkHelper.sendDataToClient(player);
    }

    /**
     * Removes every trace of a session whose battle is gone: session, pending flag, battle id,
     * phase visuals, forced levels, tracked entities and the terminal return.
     */
    private static void cleanupDetachedSession(ServerPlayer player, BattleTowerSession session) {
        if (player == null || session == null) {
            return;
        }

        // Session removal comes first, so unregisterBattleId can free the battle id and arena.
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

        // The player is moved back only if the session had teleported them.
        returnPlayerToTerminalIfNeeded(player, session);
        ActivePlayerTracker.removeSession(player.getUUID());
        NetworkHelper.sendDataToClient(player);
    }

    /**
     * Recursive poll: each call checks readiness once, then starts the fight, gives up, or
     * schedules itself again after BOSS_ARENA_READY_POLL_MS.
     */
    private static void scheduleBossArenaStartupWhenReady(MinecraftServer server, List<ServerPlayer> participants,
            List<TerminalOrigin> participantOrigins, int requiredPlayers, int currentFloor, int forcedLevel, String selectedArenaId,
            ResourceKey<Level> arenaDimension, BlockPos bossSpawnPos, List<BlockPos> arenaParticipantPositions,
            int remainingAttempts, int readyStreak) {
        // Bad inputs drop the pending flags so these players are not blocked from starting again.
        if (server == null || participants == null || participants.isEmpty() || participantOrigins == null || participantOrigins.size() != participants.size()) {
            clearPendingBossArenaStarts(participants);
            return;
        }

        // Start only once every participant has stayed in place for several consecutive checks.
        boolean ready = areBossArenaParticipantsReady(participants, arenaParticipantPositions, arenaDimension);
        // Any not-ready check resets the streak; checks ready, ready, not ready, ready give
        // streaks 1, 2, 0, 1.
        int nextReadyStreak = ready ? readyStreak + 1 : 0;
        if (nextReadyStreak >= BOSS_ARENA_READY_REQUIRED_STREAK) {
            // finally clears the pending flags even if the startup throws.
            try {
                completeBossBattleStartup(participants, participantOrigins, requiredPlayers, currentFloor, forcedLevel, selectedArenaId,
                        true, bossSpawnPos, arenaParticipantPositions);
            } finally {
                clearPendingBossArenaStarts(participants);
            }
            return;
        }

        // Out of attempts: flags are cleared and every online participant is sent back with an
        // error.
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

        // The delayed executor runs off the server thread, so the next check is handed back to the
        // server with server.execute.
        java.util.concurrent.CompletableFuture.delayedExecutor(BOSS_ARENA_READY_POLL_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
                .execute(() -> server.execute(() -> scheduleBossArenaStartupWhenReady(server, participants, participantOrigins,
                        requiredPlayers, currentFloor, forcedLevel, selectedArenaId, arenaDimension, bossSpawnPos,
                        arenaParticipantPositions, remainingAttempts - 1, nextReadyStreak)));
    }

    /**
     * Ready means every participant is in the arena dimension and within three blocks of their
     * target block's center.
     */
    private static boolean areBossArenaParticipantsReady(List<ServerPlayer> participants, List<BlockPos> arenaParticipantPositions,
            ResourceKey<Level> arenaDimension) {
        // Mismatched lists or no arena dimension count as not ready, which runs the poll out to
        // its timeout.
        if (participants == null || arenaParticipantPositions == null || participants.size() != arenaParticipantPositions.size()
                || arenaDimension == null) {
            return false;
        }

        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer participant = participants.get(i);
            BlockPos targetPos = arenaParticipantPositions.get(i);
            if (participant == null || participant.isRemoved() || targetPos == null) {
                return false;
            }
            if (!arenaDimension.equals(participant.level().dimension())) {
                return false;
            }
            // Example: target (10, 64, 20) gives expected (10.5, 64, 20.5); a player at (12.5, 64,
            // 20.5) is 4 squared blocks away and passes, one at (13.6, 64, 20.5) is 9.61 and
            // fails.
            Vec3 expectedPos = new Vec3(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
            if (participant.position().distanceToSqr(expectedPos) > 9.0D) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null players are skipped; removal from the concurrent set is harmless if the flag is absent.
     */
    private static void clearPendingBossArenaStarts(List<ServerPlayer> participants) {
        if (participants == null) return;
        for (ServerPlayer participant : participants) {
            if (participant != null) {
                pendingBossArenaStartPlayers.remove(participant.getUUID());
            }
        }
    }

    /**
     * Plays the phase-2 presentation at once, then schedules startBossPhase2Battle after the
     * floor's transition delay.
     */
    private static void triggerBossPhase2(int floor, List<ServerPlayer> participants,
        List<TerminalOrigin> participantOrigins,
        String arenaId, boolean teleportedToArena, BlockPos bossSpawnPos,
        MinecraftServer server, BossInstance phase1BossInstance) {

    // Delay in milliseconds comes from the floor's boss configuration.
    long transitionDelayMs = BossBattleTeams.getPhase2TransitionDelayMs(floor);
    if (BossBattleTeams.usesGiratinaPhasePresentation(floor)) {
        for (ServerPlayer p : participants) {
            if (p != null && !p.isRemoved()) {
                try {
                    net.minecraft.world.level.storage.ServerLevelData wd =
                            (net.minecraft.world.level.storage.ServerLevelData) p.serverLevel().getLevelData();
                    // Sets rain and thunder for 6000 ticks with no clear spell, on the
                    // participant's level; a failure is logged and the transition continues.
                    wd.setClearWeatherTime(0);
                    wd.setRainTime(6000);
                    wd.setThunderTime(6000);
                    wd.setRaining(true);
                    wd.setThundering(true);
                } catch (Exception e) {
                    BattleTower.LOGGER.error("Failed to set boss phase 2 weather", e);
                }
                // Darkness for 160 ticks, amplifier 0, not ambient and without particles.
                p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DARKNESS, 160, 0, false, false));
                BattleTowerNetwork.sendToPlayer(p, new BattleTowerNetwork.GiratinaPhase2Payload());
            }
        }
    }
    // Phase-2 music is sent only when the floor names a non-blank music event.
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
        // Held item and transition effect act on the phase-1 world entity, before it is reused or
        // discarded.
        applyWorldBossTransitionHeldItem(phase1BossInstance != null ? phase1BossInstance.getBossEntity() : null, transitionHeldItemId);
    }
    String transitionEffectId = BossBattleTeams.getPhase2TransitionEffectId(floor);
    if (transitionEffectId != null && !transitionEffectId.isBlank()) {
        invokeMegaShowdownWorldEffect(phase1BossInstance != null ? phase1BossInstance.getBossEntity() : null,
            transitionEffectId, BossBattleTeams.getPhase2TransitionEffectAspects(floor));
    }
    // A 46-tick screen shake for each distinct participant still online.
    applyBossScreenShake(participants, 46, 1.7f, 0.95f);
    // Giratina floors use dark purple text, all others dark red.
    Component transitionMsg = Component.literal("★ " + BossBattleTeams.getPhase2TransitionMessage(floor) + " ★")
            .withStyle(BossBattleTeams.usesGiratinaPhasePresentation(floor) ? ChatFormatting.DARK_PURPLE : ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    for (ServerPlayer p : participants) {
        if (p != null && !p.isRemoved()) p.sendSystemMessage(transitionMsg);
    }
    // Phase 2 starts on the server thread after the transition delay.
    java.util.concurrent.CompletableFuture.delayedExecutor(transitionDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        .execute(() -> server.execute(() -> startBossPhase2Battle(
            floor, participants, participantOrigins, arenaId, teleportedToArena, bossSpawnPos, server, phase1BossInstance)));
    }

    /**
     * Starts phase 2 only if every participant is still online; otherwise the transition is
     * cancelled and counted as a loss for everyone.
     */
    private static void startBossPhase2Battle(int floor, List<ServerPlayer> participants, List<TerminalOrigin> participantOrigins, String arenaId, boolean teleportedToArena, BlockPos bossSpawnPos, MinecraftServer server, BossInstance phase1BossInstance) {
        // Resolve the phase-2 species for this floor.
        String phase2Species = BossBattleTeams.getPhase2SpeciesForFloor(floor);
        // A floor with no phase-2 species cancels the transition for the whole group.
        if (phase2Species == null || phase2Species.isBlank()) {
            cancelPendingPhaseBossTransition(getPhase2ParticipantIds(participants), null, server);
            return;
        }

        List<ServerPlayer> liveParticipants = new ArrayList<>();
        List<TerminalOrigin> liveOrigins = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer p = participants.get(i);
            // Players who were removed or are no longer in the player list are left out of the
            // live lists.
            if (p == null || p.isRemoved() || server.getPlayerList().getPlayer(p.getUUID()) == null) {
                continue;
            }
            liveParticipants.add(p);
            liveOrigins.add(participantOrigins.get(i));
        }

        // Missing even one participant cancels for everyone; the first disconnected player found
        // is named so only the others are told why.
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

        // The first live participant is the host whose settings decide the forced level.
        ServerPlayer host = liveParticipants.get(0);
        PlayerTowerData hostData = TowerDataManager.getPlayerData(host.getUUID());
        BattleSettings settings = hostData.getBattleSettings();
        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;
        // The phase-1 entity is reused only when the floor asks for it and the entity still exists
        // with a Pokémon.
        boolean reuseExistingBossEntity = BossBattleTeams.preservesEntityDuringPhaseTransition(floor)
            && phase1BossInstance != null
            && phase1BossInstance.getBossEntity() != null
            && !phase1BossInstance.getBossEntity().isRemoved()
            && phase1BossInstance.getBossEntity().getPokemon() != null;

        Set<UUID> phase1BattleIds = new java.util.LinkedHashSet<>();
        for (ServerPlayer p : liveParticipants) {
            // Phase-1 sessions are removed and every phase-2 pending entry cleared for each live
            // participant.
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
            // With the sessions already gone, unregisterBattleId frees the phase-1 battle ids and
            // arena reservation; phase 2 reserves the arena again once all battles start.
            unregisterBattleId(phase1BattleId);
            restoreForcedLevels(phase1BattleId, server);
            BattleTower.cleanupBattle(phase1BattleId);
        }

        PokemonEntity bossEntity;
        Pokemon phase2Pokemon;
        // A reused entity keeps its Pokémon, which is reconfigured in place; if that fails the
        // transition is cancelled.
        if (reuseExistingBossEntity) {
            bossEntity = phase1BossInstance.getBossEntity();
            phase2Pokemon = bossEntity.getPokemon();
            if (!BossBattleTeams.applyPhase2BossConfigToExistingPokemon(floor, phase2Pokemon)) {
                cancelPendingPhaseBossTransition(getPhase2ParticipantIds(participants), null, server);
                return;
            }
        } else {
            if (phase1BossInstance != null) {
                // Otherwise the phase-1 entity is discarded and a new phase-2 Pokémon and entity
                // are built.
                phase1BossInstance.discardBossEntityForPhaseTransition();
            }
            // Build a fresh phase-2 Pokemon from the floor's boss configuration.
            phase2Pokemon = BossBattleTeams.createPhase2BossForFloor(floor);
            if (forcedLevel > 0 && forcedLevel <= 100) {
                phase2Pokemon.setLevel(forcedLevel);
                phase2Pokemon.heal();
            }

            ServerLevel bossLevel = (ServerLevel) host.level();
            bossEntity = new PokemonEntity(bossLevel, phase2Pokemon, CobblemonEntities.POKEMON);
        }

        // The forced level is applied again here, so it also covers the reused Pokémon.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            phase2Pokemon.setLevel(forcedLevel);
        }

        // A reused Pokémon carries phase-1 damage, so it is healed to full.
        if (reuseExistingBossEntity) {
            phase2Pokemon.heal();
            phase2Pokemon.setCurrentHealth(phase2Pokemon.getMaxHealth());
        }

        // Same format choice as phase 1: Gen 9 singles, level-adjusted when a forced level is set.
        com.cobblemon.mod.common.battles.BattleFormat bossBattleFormat = com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES();
        if (forcedLevel > 0 && forcedLevel <= 100) {
            bossBattleFormat = copyBattleFormatWithLevel(bossBattleFormat, forcedLevel);
        }

        ServerLevel bossLevel = (ServerLevel) host.level();

        // Placement, invulnerability, pose and persistence repeat the phase-1 setup so a reused
        // entity is reset as well.
        boolean bossShouldFly = bossEntity.canFly();
        double bossSpawnX = bossSpawnPos.getX() + 0.5;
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
        bossEntity.setDrops(new DropTable());
        // Use the config-resolved phase-2 species name for nameplate and announcements.
        String bossName = BossBattleTeams.getBossNameForSpecies(phase2Species);
        // The nameplate uses the name resolved for the phase-2 species.
        bossEntity.setCustomName(Component.literal(bossName));
        bossEntity.setCustomNameVisible(true);
        // A reused entity is already in the world, so only a new one is added and gets the spawn
        // shockwave.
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
        // Shared pool is the new max HP times the floor multiplier, as in phase 1.
        float baseEntityHp = phase2Pokemon.getMaxHealth();
        float sharedMaxHp = baseEntityHp * BossBattleTeams.getBossHpMultiplier(floor);

        // Phase 2 gets a new BossInstance holding only the live participants.
        BossInstance bossInstance = new BossInstance(floor, bossName, sharedMaxHp, baseEntityHp, liveParticipants, bossEntity);
        ensureBossWorldAuraLoop(bossEntity);

        Component announcement = Component.literal(BossBattleTeams.getPhase2Announcement(floor, bossName))
            .withStyle(new net.minecraft.ChatFormatting[]{BossBattleTeams.usesGiratinaPhasePresentation(floor) ? net.minecraft.ChatFormatting.DARK_PURPLE : net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD});

        for (ServerPlayer p : liveParticipants) {
            if (!p.isRemoved()) {
                p.sendSystemMessage(announcement);
            }
        }

        BattleTowerSession firstSession = null;
        int startedCount = 0;
        List<PokemonBattle> startedBattles = new ArrayList<>();
        getBossPartyMinRequired(liveParticipants.size());
        // Phase 2 only requires between one and the cap Pokémon per player, for example up to 3
        // each in a two-player fight.
        int maxPerPlayer = getBossPartyCap(liveParticipants.size());
        for (int i = 0; i < liveParticipants.size(); i++) {
            ServerPlayer participant = liveParticipants.get(i);
            TerminalOrigin origin = liveOrigins.get(i);
            List<BattlePokemon> battleTeam = new ArrayList<>();

            // The preserved team is taken out of the map, so it is used once.
            List<BattlePokemon> transitionTeam = BOSS_PHASE2_TEAMS.remove(participant.getUUID());
            UUID activeTransitionPokemonUuid = BOSS_PHASE2_ACTIVE_POKEMON.remove(participant.getUUID());
            if (transitionTeam != null && !transitionTeam.isEmpty()) {
                if (activeTransitionPokemonUuid != null) {
                    // List.sort is stable, so the Pokémon that was active at the transition moves
                    // to the front and the others keep their order.
                    transitionTeam.sort((a, b) -> {
                        boolean aIsActive = activeTransitionPokemonUuid.equals(a.getUuid());
                        boolean bIsActive = activeTransitionPokemonUuid.equals(b.getUuid());
                        if (aIsActive == bIsActive) {
                            return 0;
                        }
                        return aIsActive ? -1 : 1;
                    });
                }
                // Restored copies are fresh clones, healed and marked as battle clones.
                battleTeam.addAll(createRestoredPhase2BattleTeam(transitionTeam, server));
            } else {
                // Log missing phase-2 team data instead of silently rebuilding from the player's current party
                BattleTower.LOGGER.error("Missing preserved phase-2 team for player {}; refusing to rebuild from party", participant.getName().getString());
            }

            // No preserved team leaves this list empty, which skips the player and rolls phase 2
            // back for everyone.
            if (battleTeam.isEmpty() || battleTeam.size() > maxPerPlayer) {
                BattleTower.LOGGER.error("Player {} does not satisfy Phase 2 party requirements: usable={} allowed=[1, {}]", participant.getName().getString(), battleTeam.size(), maxPerPlayer);
                continue;
            }
            // The arena stand position is the player's current position, since phase 1's target
            // positions are not kept.
            Vec3 arenaStandPos = teleportedToArena ? participant.position() : null;

            // Create a shared boss clone per player so every party fights the same Phase 2 species.
            BattlePokemon bossBattlePokemon = createBossBattlePokemon(phase2Pokemon, bossEntity, participant.getServer(), "phase2");
            // Each player again fights a separate clone tied to the shared phase-2 entity.
            if (bossBattlePokemon == null) {
                BattleTower.LOGGER.error("Failed to create phase-2 boss battle clone for player {}", participant.getName().getString());
                continue;
            }
            if (arenaStandPos != null && !battleTeam.isEmpty()) {
                seedPendingBossStartPositions(participant.getServer(), participant.getUUID(), arenaStandPos, battleTeam.getFirst(), phase2Pokemon.getUuid(), bossBattlePokemon, bossSpawnPos);
            }

            PlayerBattleActor playerActor = new PlayerBattleActor(participant.getUUID(), battleTeam);
            PokemonBattleActor wildActor = new PokemonBattleActor(phase2Pokemon.getUuid(), bossBattlePokemon, Cobblemon.config.getDefaultFleeDistance() * 5.0f, createBossWildBattleAI(floor));
            // Registered before the start so the opening AI choice can be deferred, exactly as in
            // phase 1.
            registerPendingBossOpeningAiActor(phase2Pokemon.getUuid());

            BattleStartResult startResult;
            try {
                var startBattleMethod = BattleRegistry.class.getMethod(
                    "startBattle",
                    com.cobblemon.mod.common.battles.BattleFormat.class,
                    com.cobblemon.mod.common.battles.BattleSide.class,
                    com.cobblemon.mod.common.battles.BattleSide.class,
                    boolean.class
                );
                // Same reflective call to BattleRegistry.startBattle as in phase 1.
                Object receiver = java.lang.reflect.Modifier.isStatic(startBattleMethod.getModifiers()) ? null : BattleRegistry.INSTANCE;
                startResult = (BattleStartResult) startBattleMethod.invoke(receiver, bossBattleFormat, new com.cobblemon.mod.common.battles.BattleSide(playerActor), new com.cobblemon.mod.common.battles.BattleSide(wildActor), true);
            } catch (Exception e) {
                clearPendingBossOpeningAiTracking(null, phase2Pokemon.getUuid());
                BattleTower.LOGGER.error("Failed to start phase-2 battle for player {}", participant.getName().getString(), e);
                continue;
            }

            // On success the battle is linked to its AI actor, placed, tracked and given a boss
            // session.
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

                // Boss session for phase 2: shared phase-2 Pokémon as the opponent, no trainer
                // entities.
                BattleTowerSession session = new BattleTowerSession(
                    battleId,
                    participant.getUUID(),
                    floor,
                    new Pokemon[]{phase2Pokemon},
                    null,
                    null,
                    arenaId,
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

                // Phase-2 battles get the same startup repair loop as phase 1.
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

        // Success needs every live participant's battle to have started.
        if (startedCount == liveParticipants.size() && firstSession != null) {
            scheduleOpeningBossGigantamax(server, phase2Pokemon, bossEntity, liveParticipants, startedBattles);
            // Final end callback: clears Giratina weather, darkness and music, then scores each
            // online player as a win or loss.
            bossInstance.setOnEnd(playersWon -> {
                for (ServerPlayer p : liveParticipants) {
                    if (p != null && !p.isRemoved()) {
                        if (BossBattleTeams.usesGiratinaPhasePresentation(floor)) {
                            try {
                                net.minecraft.world.level.storage.ServerLevelData wd = (net.minecraft.world.level.storage.ServerLevelData) p.serverLevel().getLevelData();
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
            // The arena is reserved again under the first phase-2 battle id.
            reserveArena(firstSession.battleId, arenaId);
            broadcastActivePlayersToAll(server);
        } else {
            // A partial start aborts the boss, removes sessions, sends players back, clears
            // visuals and reports the failure.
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
     * One player uses the solo spot; two use the two co-op spots; three use solo, co-op one and
     * co-op two by index.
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

    private static void applyBossArenaSendOutPositions(PokemonBattle battle, ServerLevel level, Vec3 playerStandPos, BlockPos bossSpawnPos) {
        if (battle == null || level == null || playerStandPos == null || bossSpawnPos == null) return;

        try {
            // The boss stands at its spawn block's center but at the player's height, so send-out
            // positions are computed on a flat plane.
            Vec3 bossStandPos = new Vec3(
                    bossSpawnPos.getX() + 0.5D,
                    playerStandPos.y,
                    bossSpawnPos.getZ() + 0.5D
            );
            // The player's Pokémon goes up to 4 blocks toward the boss and the boss's clone up to
            // 2.5 blocks toward the player.
            Vec3 playerSendOutPos = getBossArenaSendOutPosition(playerStandPos, bossStandPos, 4.0D);
            Vec3 bossSendOutPos = getBossArenaSendOutPosition(bossStandPos, playerStandPos, 2.5D);

            // Only the first active slot on each side is placed, which matches singles.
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
                // Two seconds later the positions are applied again on the server thread, to the
                // entities that were actually spawned.
                MinecraftServer server = level.getServer();
                if (server == null) return;
                server.execute(() -> correctBossArenaEntityPositions(battle, playerSendOutPos, bossSendOutPos));
            });
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to seed arena send-out positions for battle {}: {}", battle.getBattleId(), e.getMessage());
        }
    }

    /**
     * Builds the boss clone used in one participant's battle; returns null on any failure so the
     * caller skips that participant.
     */
    private static BattlePokemon createBossBattlePokemon(Pokemon originalPokemon,
                                                         PokemonEntity visualBossEntity,
                                                         MinecraftServer server,
                                                         String context) {
        if (originalPokemon == null || server == null) {
            return null;
        }

        try {
            Pokemon clone = originalPokemon.clone(true, server.registryAccess());
            // The clone is flagged as a battle clone and uncatchable.
            BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);
            UncatchableProperty.INSTANCE.uncatchable().apply(clone);

            // With a live world entity the clone counts as sent out through that entity; otherwise
            // it stays inactive.
            if (visualBossEntity != null && !visualBossEntity.isRemoved()) {
                clone.setState(new SentOutState(visualBossEntity));
            } else {
                clone.setState(new InactivePokemonState());
            }

            // The third argument is the entity callback; it does nothing here, while the phase-2
            // player copies recall their entity with animation.
            return new BattlePokemon(originalPokemon, clone, entity -> Unit.INSTANCE);
        } catch (Exception e) {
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

        // Same send-out math as applyBossArenaSendOutPositions, so both place the entities at the
        // same spots.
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

        // Up to 30 attempts 150 ms apart, about 4.5 seconds of re-placement.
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
        // Reaching zero attempts ends the loop silently.
        if (server == null || battle == null || remainingAttempts <= 0) return;

        CompletableFuture.delayedExecutor(150L, TimeUnit.MILLISECONDS).execute(() -> server.execute(() -> {
            // The player's Pokémon is found and synced under the same UUID; the boss is found by
            // the world boss Pokémon's UUID but synced under the battle clone's UUID.
            boolean playerStable = stabilizeBossArenaEntity(server, battle, playerPokemonUuid, playerPokemonUuid, playerSendOutPos);
            boolean bossStable = stabilizeBossArenaEntity(server, battle, bossBattlePokemonUuid, bossPokemonUuid, bossSendOutPos);

            // The loop continues while either entity is missing or more than one block from its
            // target.
            if (!playerStable || !bossStable) {
                scheduleBossArenaEntityStabilizationAttempt(server, battle, playerPokemonUuid, playerSendOutPos,
                        bossBattlePokemonUuid, bossPokemonUuid, bossSendOutPos, remainingAttempts - 1);
            }
        }));
    }

    /**
     * Null inputs count as stable so the loop does not retry on them; a missing entity counts as
     * not yet stable.
     */
    private static boolean stabilizeBossArenaEntity(MinecraftServer server,
                                                    PokemonBattle battle,
                                                    UUID battlePokemonUuid,
                                                    UUID lookupPokemonUuid,
                                                    Vec3 targetPos) {
        if (server == null || battle == null || battlePokemonUuid == null || lookupPokemonUuid == null || targetPos == null) {
            return true;
        }

        PokemonEntity entity = findPokemonEntityByPokemonUuid(server, lookupPokemonUuid);
        if (entity == null || entity.isRemoved()) {
            return false;
        }

        // Logs only when the entity is at least one block away, but it is moved either way.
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

        // After moving, the battle's active slot is pointed at this entity and its new position.
        EntityExtensionsKt.setPositionSafely(entity, targetPos);
        syncBattlePokemonEntityReference(battle, battlePokemonUuid, entity);
        // Stable once the entity is within one block of the target.
        return entity.position().distanceToSqr(targetPos) < 1.0D;
    }

    /**
     * Scans every loaded entity in every level and returns the first Pokémon entity whose Pokémon
     * has this UUID, or null.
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

        // Both sides are checked because the UUID may belong to either the player's or the boss's
        // Pokémon.
        syncBattleActivePokemonEntityReference(battle.getSide1() != null ? battle.getSide1().getActivePokemon() : null, pokemonUuid, entity);
        syncBattleActivePokemonEntityReference(battle.getSide2() != null ? battle.getSide2().getActivePokemon() : null, pokemonUuid, entity);
    }

    private static void syncBattleActivePokemonEntityReference(List<ActiveBattlePokemon> activePokemon, UUID pokemonUuid, PokemonEntity entity) {
        if (activePokemon == null || pokemonUuid == null || entity == null) return;

        for (ActiveBattlePokemon active : activePokemon) {
            if (active == null || active.getBattlePokemon() == null) continue;
            Pokemon effectedPokemon = active.getBattlePokemon().getEffectedPokemon();
            // Only the slot whose effected Pokémon has this UUID is updated, and the loop stops at
            // the first match.
            if (effectedPokemon == null || !pokemonUuid.equals(effectedPokemon.getUuid())) continue;

            effectedPokemon.setState(new SentOutState(entity));
            active.setPosition(new Pair<ServerLevel, Vec3>((ServerLevel) entity.level(), entity.position()));
            return;
        }
    }

    /**
     * Returns a point on the flat line toward the opponent, keeping the actor's height.
     */
    private static Vec3 getBossArenaSendOutPosition(Vec3 actorStandPos, Vec3 opposingStandPos, double preferredDistance) {
        Vec3 flatDelta = new Vec3(opposingStandPos.x - actorStandPos.x, 0.0D, opposingStandPos.z - actorStandPos.z);
        // Coincident positions give no direction, so the actor's own position is returned.
        if (flatDelta.lengthSqr() <= 1.0E-6D) {
            return actorStandPos;
        }

        // Keeps at least 1.5 blocks short of the opponent, but never less than 1.5 from the actor.
        // Example: actor (0, 64, 0), opponent (10, 64, 0), preferred 4 gives length 10, available
        // 8.5, result (4, 64, 0); an opponent 3 blocks away gives 1.5.
        double availableDistance = Math.max(1.5D, flatDelta.length() - 1.5D);
        double distance = Math.min(preferredDistance, availableDistance);
        Vec3 offset = flatDelta.normalize().scale(distance);
        return new Vec3(
                actorStandPos.x + offset.x,
                actorStandPos.y,
                actorStandPos.z + offset.z
        );
    }

    /**
     * Stores where the player and boss actors stand and where their lead Pokémon appear, so the
     * public getters can answer during startup.
     */
    private static void seedPendingBossStartPositions(MinecraftServer server,
                                                      UUID participantId,
                                                      Vec3 playerStandPos,
                                                      BattlePokemon leadPokemon,
                                                      UUID bossActorId,
                                                      BattlePokemon bossBattlePokemon,
                                                      BlockPos bossSpawnPos) {
        if (server == null || participantId == null || playerStandPos == null || leadPokemon == null
                || leadPokemon.getEffectedPokemon() == null || bossActorId == null || bossBattlePokemon == null
                || bossBattlePokemon.getEffectedPokemon() == null
                || bossSpawnPos == null) {
            return;
        }

        // Boss stand and send-out points use the same math as applyBossArenaSendOutPositions.
        Vec3 bossStandPos = new Vec3(
                bossSpawnPos.getX() + 0.5D,
                playerStandPos.y,
                bossSpawnPos.getZ() + 0.5D
        );
        Vec3 playerSendOutPos = getBossArenaSendOutPosition(playerStandPos, bossStandPos, 4.0D);
        Vec3 bossSendOutPos = getBossArenaSendOutPosition(bossStandPos, playerStandPos, 2.5D);

        // Actor positions are keyed by player UUID and boss actor UUID; send-out positions by each
        // lead Pokémon's UUID.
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

        // Entries expire after 15 seconds on the server thread, whether or not they were read.
        CompletableFuture.delayedExecutor(15L, TimeUnit.SECONDS).execute(() -> server.execute(() -> {
            pendingBossActorInitialPositions.remove(participantId);
            pendingBossActorInitialPositions.remove(bossActorId);
            pendingBossPokemonSendOutPositions.remove(leadPokemon.getEffectedPokemon().getUuid());
            pendingBossPokemonSendOutPositions.remove(bossBattlePokemon.getEffectedPokemon().getUuid());
        }));
    }

    /**
     * Moves the first active Pokémon entity on each side to its send-out point and updates the
     * slot's stored position; errors are only logged.
     */
    private static void correctBossArenaEntityPositions(PokemonBattle battle, Vec3 playerSendOutPos, Vec3 bossSendOutPos) {
        if (battle == null) return;

        try {
            List<ActiveBattlePokemon> playerActive = battle.getSide1().getActivePokemon();
            if (playerActive != null && !playerActive.isEmpty()) {
                ActiveBattlePokemon active = playerActive.getFirst();
                BattlePokemon battlePokemon = active == null ? null : active.getBattlePokemon();
                // The entity comes from the battle Pokémon, so a slot that has not sent anything
                // out is left alone.
                PokemonEntity entity = battlePokemon == null ? null : battlePokemon.getEntity();
                if (entity != null && !entity.isRemoved()) {
                    EntityExtensionsKt.setPositionSafely(entity, playerSendOutPos);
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

    /**
     * Returns true only when the disconnected player belonged to a pending phase-2 group, in which
     * case the whole group is cancelled.
     */
    public static boolean handlePendingPhaseBossDisconnect(UUID disconnectedPlayerId, MinecraftServer server) {
        if (disconnectedPlayerId == null || server == null) return false;

        Set<UUID> participantIds = BOSS_PHASE2_GROUPS.get(disconnectedPlayerId);
        if (participantIds == null || participantIds.isEmpty()) return false;

        cancelPendingPhaseBossTransition(participantIds, disconnectedPlayerId, server);
        return true;
    }

    /**
     * Collects non-null participants' UUIDs; a null list yields an empty set.
     */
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

    /**
     * Clears all five phase-2 maps for every member, then ends online members' runs as losses and
     * cleans up offline ones.
     */
    private static void cancelPendingPhaseBossTransition(Set<UUID> participantIds, UUID disconnectedPlayerId, MinecraftServer server) {
        if (server == null || participantIds == null || participantIds.isEmpty()) return;

        // Works on a copy, since the set passed in may be the shared group entry removed below.
        Set<UUID> group = new HashSet<>(participantIds);
        BattleTower.LOGGER.info("Cancelling phase-boss transition for participants {} due to disconnect of {}", group, disconnectedPlayerId);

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
                // The disconnect message goes only to the other members, not to the player who
                // left.
                if (disconnectedPlayerId != null && !participantId.equals(disconnectedPlayerId)) {
                    participant.sendSystemMessage(Component.literal("A participant disconnected during the boss transformation. Boss run forfeited.")
                            .withStyle(ChatFormatting.RED));
                }
                // onBattleLoss does the session cleanup and run scoring for online members.
                onBattleLoss(participant);
            } else {
                // Members no longer online cannot be messaged, so their state is cleaned up
                // directly.
                cleanupOfflinePendingParticipant(participantId, server);
            }
        }

        broadcastActivePlayersToAll(server);
    }

    /**
     * Offline version of a loss: removes the session and its entities, restores levels and
     * forfeits an active run without messages.
     */
    private static void cleanupOfflinePendingParticipant(UUID playerId, MinecraftServer server) {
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
            // Only an active run is forfeited, and then used teams are cleared and data saved;
            // exceptions are logged.
            if (playerData != null && playerData.isRunActive()) {
                playerData.forfeitRun();
                TeamTracker.clearUsedTeams(playerId);
                TowerDataManager.savePlayerData(playerId);
            }
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to clean up offline phase-boss transition participant {}", playerId, e);
        }
    }

    private static BattleAI createBossWildBattleAI(int floor) {
        // Skill is 1 + floor/7 clamped to 2..5; floor 3 gives 2, floor 21 gives 4, floor 40 gives
        // 5.
        int skill = Math.max(2, Math.min(5, 1 + (floor / 7)));
        try {
            // StrongBattleAI is loaded by name with an int constructor; any failure falls back to
            // RandomBattleAI.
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
        // Counts outside 1..3 are clamped, then each player gets 6, 3 or 2 slots, a total of six
        // Pokémon per fight in every case.
        int normalizedPlayers = Math.max(1, Math.min(3, requiredPlayers));
        return switch (normalizedPlayers) {
            case 1 -> 6;
            case 2 -> 3;
            default -> 2;
        };
    }

    /**
     * Registers attempt 1 for this battle, replacing any earlier state, and schedules the first
     * check.
     */
    private static void registerBossStartupRepair(MinecraftServer server, PokemonBattle battle, ServerPlayer player, String stage) {
        if (server == null || battle == null || player == null) {
            return;
        }

        UUID battleId = battle.getBattleId();
        BossStartupRepairState state = new BossStartupRepairState(
                battleId,
                player.getUUID(),
                player.getName().getString(),
                stage,
                System.currentTimeMillis(),
                1,
                false
        );
        pendingBossStartupRepairs.put(battleId, state);
        scheduleBossStartupRepair(server, battleId, BOSS_STARTUP_REPAIR_INITIAL_DELAY_MS);
    }

    /**
     * Negative delays and null ids are ignored; the check runs on the server thread after the
     * delay.
     */
    private static void scheduleBossStartupRepair(MinecraftServer server, UUID battleId, long delayMs) {
        if (server == null || battleId == null || delayMs < 0) {
            return;
        }

        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() ->
                server.execute(() -> runBossStartupRepair(server, battleId))
        );
    }

    /**
     * Walks the startup checklist once: battle present and not ended, initialization done or timed
     * out, player actor, action request, boss active slot, then the player's choice state.
     */
    private static void runBossStartupRepair(MinecraftServer server, UUID battleId) {
        if (server == null || battleId == null) {
            return;
        }

        // No state means tracking was cleared, so this scheduled run does nothing.
        BossStartupRepairState state = pendingBossStartupRepairs.get(battleId);
        if (state == null) {
            return;
        }

        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        if (battle == null) {
            // Conditional removals leave a newer state in place.
            pendingBossStartupRepairs.remove(battleId, state);
            BattleTower.LOGGER.warn("[BossStartup] Startup repair tracking expired because battle {} was already missing (player={}, stage={}, attempt={})",
                    battleId, state.playerName, state.stage, state.attempt);
            return;
        }

        if (battle.getEnded()) {
            pendingBossStartupRepairs.remove(battleId, state);
            return;
        }

        // While startup is still settling, polling continues every 200 ms until 10 seconds after
        // registration, then the remaining checks run anyway.
        if (isBossStartupStillInitializing(battle)) {
            BossStartupRepairState currentState = state;
            if (!state.initializationLogged) {
                BossStartupRepairState loggedState = state.markInitializationLogged();
                // Only the first initializing check swaps in the logged copy; a lost replace keeps
                // the old copy.
                if (pendingBossStartupRepairs.replace(battleId, state, loggedState)) {
                    currentState = loggedState;
                }
            }

            long elapsedMs = System.currentTimeMillis() - state.createdAtMs;
            if (elapsedMs < BOSS_STARTUP_INITIALIZING_TIMEOUT_MS) {
                scheduleBossStartupRepair(server, currentState.battleId, BOSS_STARTUP_INITIALIZATION_POLL_MS);
                return;
            }

            BattleTower.LOGGER.warn("[BossStartup] Boss battle {} stayed in initialization too long ({} ms) for player {} stage {}. Forcing recovery attempt.",
                    battleId, elapsedMs, currentState.playerName, currentState.stage);
        }

        // Missing player actor retries every 350 ms until attempt 6; registered at attempt 1, that
        // gives five retries.
        PlayerBattleActor playerActor = getPlayerBattleActor(battle, state.playerId);
        if (playerActor == null) {
            if (state.attempt >= BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS) {
                pendingBossStartupRepairs.remove(battleId, state);
                BattleTower.LOGGER.warn("[BossStartup] Startup repair gave up because player actor never resolved for battle {} (player={}, stage={})",
                        battleId, state.playerName, state.stage);
                return;
            }

            BossStartupRepairState nextState = state.nextAttempt();
            // The next check is scheduled only when the replace succeeded, so a cleared or
            // replaced state ends this chain.
            if (pendingBossStartupRepairs.replace(battleId, state, nextState)) {
                scheduleBossStartupRepair(server, battleId, BOSS_STARTUP_REPAIR_RETRY_DELAY_MS);
            }
            return;
        }

        // An actor without a pending request retries on the same schedule.
        ShowdownActionRequest request = playerActor.getRequest();
        if (request == null) {
            if (state.attempt >= BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS) {
                pendingBossStartupRepairs.remove(battleId, state);
                BattleTower.LOGGER.warn("[BossStartup] No action request arrived for battle {} after {} startup checks (player={}, stage={})",
                        battleId, state.attempt, state.playerName, state.stage);
                return;
            }

            BossStartupRepairState nextState = state.nextAttempt();
            if (pendingBossStartupRepairs.replace(battleId, state, nextState)) {
                scheduleBossStartupRepair(server, battleId, BOSS_STARTUP_REPAIR_RETRY_DELAY_MS);
            }
            return;
        }

        // The boss's first active slot must hold a Pokémon before the player's choice is repaired.
        boolean bossActiveReady = ensureBossStartupBossActiveState(battle, state.playerName, "startup-" + state.stage, state.attempt);
        if (!bossActiveReady) {
            if (state.attempt >= BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS) {
                pendingBossStartupRepairs.remove(battleId, state);
                BattleTower.LOGGER.warn("[BossStartup] Boss active slot never initialized for battle {} after {} startup checks (player={}, stage={})",
                        battleId, state.attempt, state.playerName, state.stage);
                return;
            }

            BossStartupRepairState nextState = state.nextAttempt();
            if (pendingBossStartupRepairs.replace(battleId, state, nextState)) {
                scheduleBossStartupRepair(server, battleId, BOSS_STARTUP_REPAIR_RETRY_DELAY_MS);
            }
            return;
        }

        // The boss instance, if any, applies its startup state to this battle.
        BossInstance bossInstance = BossInstance.getForBattle(battleId);
        if (bossInstance != null) {
            bossInstance.applyStartupBattleState(battle);
        }

        // Responses already queued mean the player has chosen, so no repair is needed.
        if (!playerActor.getResponses().isEmpty()) {
            pendingBossStartupRepairs.remove(battleId, state);
            return;
        }

        // Restores the player's choice state and sends the client packet, then ends tracking.
        repairBossStartupChoiceState(battle, playerActor, state.playerName, "startup-" + state.stage, state.attempt, true);
        pendingBossStartupRepairs.remove(battleId, state);
    }

    /**
     * Returns the player actor for this UUID, or null if the player is not in the battle.
     */
    private static PlayerBattleActor getPlayerBattleActor(PokemonBattle battle, UUID playerId) {
        if (battle == null || playerId == null) {
            return null;
        }

        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor playerActor && playerId.equals(playerActor.getUuid())) {
                return playerActor;
            }
        }

        return null;
    }

    /**
     * A battle is still initializing if it has not started, has pending dispatches or
     * after-dispatches, or either side is still sending out.
     */
    private static boolean isBossStartupStillInitializing(PokemonBattle battle) {
        if (battle == null) {
            return false;
        }

        if (!battle.getStarted()) {
            return true;
        }

        if (battle.getDispatches() != null && !battle.getDispatches().isEmpty()) {
            return true;
        }

        if (battle.getAfterDispatches() != null && !battle.getAfterDispatches().isEmpty()) {
            return true;
        }

        return (battle.getSide1() != null && battle.getSide1().stillSendingOut())
                || (battle.getSide2() != null && battle.getSide2().stillSendingOut());
    }

    /**
     * Public form limited to live boss battles; ended battles and battles without a boss session
     * report false.
     */
    public static boolean isBossBattleStartupStillInitializing(PokemonBattle battle) {
        if (battle == null || battle.getBattleId() == null || battle.getEnded() || !isBossEncounterBattle(battle.getBattleId())) {
            return false;
        }

        return isBossStartupStillInitializing(battle);
    }

    private static void registerPendingBossOpeningAiActor(UUID actorId) {
        if (actorId == null) {
            return;
        }

        // Each registration adds one to the actor's count.
        pendingBossOpeningAiActorCounts.merge(actorId, 1, Integer::sum);
    }

    private static void registerPendingBossOpeningAiBattle(UUID battleId, UUID actorId) {
        if (battleId == null || actorId == null) {
            return;
        }

        pendingBossOpeningAiActorsByBattleId.put(battleId, actorId);
    }

    /**
     * True while any battle for this boss actor still has an opening choice pending.
     */
    private static boolean hasPendingBossOpeningAiActor(UUID actorId) {
        return actorId != null && pendingBossOpeningAiActorCounts.containsKey(actorId);
    }

    private static void clearPendingBossOpeningAiTracking(UUID battleId, UUID fallbackActorId) {
        UUID actorId = fallbackActorId;
        // A battle id's own mapping wins over the fallback actor id.
        if (battleId != null) {
            UUID trackedActorId = pendingBossOpeningAiActorsByBattleId.remove(battleId);
            if (trackedActorId != null) {
                actorId = trackedActorId;
            }
        }

        if (actorId == null) {
            return;
        }

        // Count 3 becomes 2; count 1 removes the key.
        pendingBossOpeningAiActorCounts.computeIfPresent(actorId, (ignored, count) -> count <= 1 ? null : count - 1);
    }

    /**
     * Drops all startup tracking for one battle: repair state, AI retry flag and its opening AI
     * count.
     */
    public static void clearBossStartupRepairTracking(UUID battleId) {
        if (battleId == null) {
            return;
        }

        pendingBossStartupRepairs.remove(battleId);
        pendingBossAiChoiceRetries.remove(battleId);
        clearPendingBossOpeningAiTracking(battleId, null);
    }

    /**
     * Returns true when the caller should not let the boss AI choose yet; a first deferral also
     * starts the retry loop.
     */
    public static boolean deferBossOpeningAiChoice(AIBattleActor actor) {
        if (actor == null || !actor.isInitialized()) {
            return false;
        }

        UUID actorId = actor.getUuid();
        // Only actors registered as pending boss openers can be deferred.
        if (!hasPendingBossOpeningAiActor(actorId)) {
            return false;
        }

        PokemonBattle battle = actor.getBattle();
        if (battle == null || battle.getBattleId() == null) {
            clearPendingBossOpeningAiTracking(null, actorId);
            return false;
        }
        // An ended battle or one that has finished startup releases the actor's tracking and lets
        // the AI choose now.
        if (battle.getEnded() || !isBossStartupStillInitializing(battle)) {
            clearPendingBossOpeningAiTracking(battle.getBattleId(), actorId);
            return false;
        }
        // Deferral applies only while some player holds a request but has not been asked to
        // choose.
        if (!isBossStartupWaitingForPlayerChoice(battle)) {
            return false;
        }

        UUID battleId = battle.getBattleId();
        registerPendingBossOpeningAiBattle(battleId, actorId);
        // A loop already running for this battle still means deferring, without scheduling another
        // loop.
        if (!pendingBossAiChoiceRetries.add(battleId)) {
            return true;
        }

        scheduleBossAiChoiceRetry(resolveBattleServer(battle), battleId, actorId, 1);
        return true;
    }

    /**
     * Makes the player able to choose again. Returns false only when the actor or its request is
     * missing.
     */
    public static boolean repairBossStartupChoiceState(PokemonBattle battle, PlayerBattleActor playerActor, String playerName, String source, Integer attempt, boolean sendClientRepairPackets) {
        if (battle == null || playerActor == null) {
            return false;
        }

        ShowdownActionRequest request = playerActor.getRequest();
        if (request == null) {
            BattleTower.LOGGER.warn(
                    "[BossStartup] Could not replay choice state for battle {} player {} from {} because no request was present (mustChoose={}, responses={})",
                    battle.getBattleId(),
                    playerName != null ? playerName : playerActor.getUuid(),
                    source,
                    playerActor.getMustChoose(),
                    playerActor.getResponses().size()
            );
            return false;
        }

        // When mustChoose is false and the request has active slots and is not a wait, Cobblemon's
        // own turn() is tried first.
        boolean restoredMustChoose = !playerActor.getMustChoose();
        boolean restoredViaNativeTurn = false;
        if (restoredMustChoose && request.getActive() != null && !request.getActive().isEmpty() && !request.getWait()) {
            try {
                playerActor.turn();
                // A successful native turn sets mustChoose, which silences the warning below.
                restoredViaNativeTurn = playerActor.getMustChoose();
            } catch (Exception nativeTurnException) {
                BattleTower.LOGGER.warn(
                        "[BossStartup] Failed to replay native turn state for battle {} player {} from {}{}: {}",
                        battle.getBattleId(),
                        playerName != null ? playerName : playerActor.getUuid(),
                        source,
                        attempt != null ? " attempt " + attempt : "",
                        nativeTurnException.getMessage()
                );
            }
        }

        // Otherwise mustChoose is forced on, and a make-choice packet is sent if the caller asked
        // for client updates.
        if (!playerActor.getMustChoose()) {
            playerActor.setMustChoose(true);
            if (sendClientRepairPackets) {
                playerActor.sendUpdate(new BattleMakeChoicePacket());
            }
        }

        // The warning is logged only when mustChoose had to be forced by hand.
        if (restoredMustChoose && !restoredViaNativeTurn) {
            BattleTower.LOGGER.warn(
                    "[BossStartup] Restored missing mustChoose state for battle {} player {} from {}{} (responses={}, wait={}, forceSwitchCount={})",
                    battle.getBattleId(),
                    playerName != null ? playerName : playerActor.getUuid(),
                    source,
                    attempt != null ? " attempt " + attempt : "",
                    playerActor.getResponses().size(),
                    request.getWait(),
                    countForcedSwitchSlots(request)
            );
        }

        return true;
    }

    private static boolean isBossStartupWaitingForPlayerChoice(PokemonBattle battle) {
        if (battle == null) {
            return false;
        }

        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof PlayerBattleActor playerActor)) {
                continue;
            }
            // A player with a request who is not yet marked to choose is what holds the AI back.
            if (playerActor.getRequest() != null && !playerActor.getMustChoose()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds a server through the first player actor with one, else through a Pokémon actor's
     * entity; null if none is found.
     */
    private static MinecraftServer resolveBattleServer(PokemonBattle battle) {
        if (battle == null) {
            return null;
        }

        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor playerActor) {
                ServerPlayer player = playerActor.getEntity();
                if (player != null && player.getServer() != null) {
                    return player.getServer();
                }
                continue;
            }

            if (actor instanceof PokemonBattleActor pokemonActor) {
                PokemonEntity entity = pokemonActor.getEntity();
                if (entity != null && entity.level().getServer() != null) {
                    return entity.level().getServer();
                }
            }
        }

        return null;
    }

    private static void scheduleBossAiChoiceRetry(MinecraftServer server, UUID battleId, UUID actorId, int attempt) {
        // Missing inputs end tracking for the battle instead of scheduling.
        if (server == null || battleId == null || actorId == null) {
            clearBossStartupRepairTracking(battleId);
            return;
        }

        CompletableFuture.delayedExecutor(BOSS_AI_CHOICE_RETRY_DELAY_MS, TimeUnit.MILLISECONDS).execute(() ->
                server.execute(() -> runBossAiChoiceRetry(server, battleId, actorId, attempt))
        );
    }

    private static void runBossAiChoiceRetry(MinecraftServer server, UUID battleId, UUID actorId, int attempt) {
        if (server == null || battleId == null || actorId == null) {
            clearBossStartupRepairTracking(battleId);
            return;
        }

        // A missing, ended or non-boss battle ends the retry loop without asking the AI.
        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        if (battle == null || battle.getEnded() || !isBossEncounterBattle(battleId)) {
            pendingBossAiChoiceRetries.remove(battleId);
            clearPendingBossOpeningAiTracking(battleId, actorId);
            return;
        }

        // The AI actor is found again by id, since the battle's actors are looked up fresh on each
        // try.
        AIBattleActor aiActor = null;
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof AIBattleActor candidate && actorId.equals(candidate.getUuid())) {
                aiActor = candidate;
                break;
            }
        }
        if (aiActor == null) {
            pendingBossAiChoiceRetries.remove(battleId);
            clearPendingBossOpeningAiTracking(battleId, actorId);
            return;
        }

        // While the player is still being held up, retry every 50 ms; at attempt 20 stop deferring
        // and let normal recovery continue.
        if (isBossStartupStillInitializing(battle) && isBossStartupWaitingForPlayerChoice(battle)) {
            if (attempt >= BOSS_AI_CHOICE_RETRY_MAX_ATTEMPTS) {
                BattleTower.LOGGER.warn("[BossStartup] Deferred boss AI choice timed out for battle {} after {} attempts; allowing normal recovery to continue", battleId, attempt);
                pendingBossAiChoiceRetries.remove(battleId);
                clearPendingBossOpeningAiTracking(battleId, actorId);
                return;
            }
            scheduleBossAiChoiceRetry(server, battleId, actorId, attempt + 1);
            return;
        }

        // Once the wait is over, tracking is cleared before the AI is asked to choose.
        pendingBossAiChoiceRetries.remove(battleId);
        clearPendingBossOpeningAiTracking(battleId, actorId);

        if (battle.getEnded()) {
            return;
        }

        // Triggers the AI's deferred choice.
        aiActor.onChoiceRequested();
    }

    /**
     * Fills an empty first boss slot with the boss actor's lead Pokémon and re-announces it to
     * clients; returns true when the slot holds a Pokémon.
     */
    public static boolean ensureBossStartupBossActiveState(PokemonBattle battle, String playerName, String source, Integer attempt) {
        if (battle == null || battle.getSide2() == null) {
            return false;
        }

        List<ActiveBattlePokemon> side2Active = battle.getSide2().getActivePokemon();
        if (side2Active == null || side2Active.isEmpty()) {
            BattleTower.LOGGER.warn("[BossStartup] Could not restore boss active slot for battle {} from {}{} because side2 had no active slots",
                    battle.getBattleId(), source, attempt != null ? " attempt " + attempt : "");
            return false;
        }

        ActiveBattlePokemon activeBoss = side2Active.getFirst();
        if (activeBoss == null) {
            BattleTower.LOGGER.warn("[BossStartup] Could not restore boss active slot for battle {} from {}{} because the first side2 slot was null",
                    battle.getBattleId(), source, attempt != null ? " attempt " + attempt : "");
            return false;
        }

        // A slot that already holds a Pokémon needs nothing done.
        if (activeBoss.getBattlePokemon() != null) {
            return true;
        }

        BattleActor[] side2Actors = battle.getSide2().getActors();
        if (side2Actors == null || side2Actors.length == 0 || side2Actors[0] == null) {
            BattleTower.LOGGER.warn("[BossStartup] Could not restore boss active slot for battle {} from {}{} because side2 had no battle actor",
                    battle.getBattleId(), source, attempt != null ? " attempt " + attempt : "");
            return false;
        }

        BattleActor bossActor = side2Actors[0];
        List<BattlePokemon> bossPokemonList = bossActor.getPokemonList();
        if (bossPokemonList == null || bossPokemonList.isEmpty() || bossPokemonList.getFirst() == null) {
            BattleTower.LOGGER.warn("[BossStartup] Could not restore boss active slot for battle {} from {}{} because the boss actor had no lead pokemon",
                    battle.getBattleId(), source, attempt != null ? " attempt " + attempt : "");
            return false;
        }

        BattlePokemon bossBattlePokemon = bossPokemonList.getFirst();
        // Clears any illusion and places the slot at the entity's current position when a live
        // entity exists.
        activeBoss.setBattlePokemon(bossBattlePokemon);
        activeBoss.setIllusion(null);

        PokemonEntity entity = bossBattlePokemon.getEntity();
        if (entity != null && !entity.isRemoved() && entity.level() instanceof ServerLevel level) {
            activeBoss.setPosition(new Pair<>(level, entity.position()));
        }

        String pnx = activeBoss.getPNX();
        // Sends a switch packet to the boss's own side and a separate one to the others.
        battle.sendSidedUpdate(
                bossActor,
                new BattleSwitchPokemonPacket(pnx, bossBattlePokemon, true, null),
                new BattleSwitchPokemonPacket(pnx, bossBattlePokemon, false, null),
                false
        );
        // Re-applies G-Max state and resends the boss health bar after the switch.
        syncBossStartupBossBattlePokemon(battle, bossBattlePokemon);
        BossInstance bossInstance = BossInstance.getForBattle(battle.getBattleId());
        if (bossInstance != null) {
            bossInstance.resendBattleHealthPacket(battle);
        }

        return activeBoss.getBattlePokemon() != null;
    }

    /**
     * Returns -1 for a null actor or list, so callers can tell it apart from zero living Pokémon.
     */
    private static int countLivingActivePokemon(PlayerBattleActor actor) {
        if (actor == null) {
            return -1;
        }
        return countLivingActivePokemon(actor.getActivePokemon());
    }
    private static int countLivingActivePokemon(Iterable<?> activePokemon) {
        if (activePokemon == null) {
            return -1;
        }

        // Counts slots whose battle Pokémon exists and is not fainted.
        int counted = 0;
        for (Object entry : activePokemon) {
            if (entry instanceof ActiveBattlePokemon activeBattlePokemon
                    && activeBattlePokemon.getBattlePokemon() != null
                    && activeBattlePokemon.getBattlePokemon().getEffectedPokemon() != null
                    && !activeBattlePokemon.getBattlePokemon().getEffectedPokemon().isFainted()) {
                counted++;
            }
        }
        return counted;
    }

    /**
     * Only for G-Max-capable boss Pokémon with Mega Showdown loaded: already maxed sends update
     * packets, otherwise dynamax is started in this battle.
     */
    private static void syncBossStartupBossBattlePokemon(PokemonBattle battle, BattlePokemon bossBattlePokemon) {
        if (battle == null || bossBattlePokemon == null
                || bossBattlePokemon.getEffectedPokemon() == null
                || !BattleTower.isMegaShowdownAvailable()
                || !bossBattlePokemon.getEffectedPokemon().getGmaxFactor()) {
            return;
        }

        if (bossBattlePokemon.getEffectedPokemon().getPersistentData().getBoolean("is_max")) {
            syncMegaShowdownBattlePokemon(bossBattlePokemon);
            return;
        }

        invokeMegaShowdownDynamaxStart(battle, bossBattlePokemon);
    }

    /**
     * Number of true entries in the request's forceSwitch list, used only in the log message.
     */
    private static int countForcedSwitchSlots(ShowdownActionRequest request) {
        if (request == null || request.getForceSwitch() == null) {
            return 0;
        }

        int forcedSwitchCount = 0;
        for (Boolean needsSwitch : request.getForceSwitch()) {
            if (Boolean.TRUE.equals(needsSwitch)) {
                forcedSwitchCount++;
            }
        }
        return forcedSwitchCount;
    }

    /**
     * Schedules forceOpeningBossGigantamax on the server thread for bosses with the G-Max factor,
     * when Mega Showdown is loaded.
     */
    private static void scheduleOpeningBossGigantamax(MinecraftServer server, Pokemon sharedBossPokemon,
            PokemonEntity visualBossEntity, List<ServerPlayer> players, List<PokemonBattle> battles) {
        if (server == null || sharedBossPokemon == null || battles == null || battles.isEmpty()
                || !BattleTower.isMegaShowdownAvailable() || !sharedBossPokemon.getGmaxFactor()) {
            return;
        }

        CompletableFuture.delayedExecutor(BOSS_GMAX_TRANSFORM_DELAY_MS, TimeUnit.MILLISECONDS)
                .execute(() -> server.execute(() -> forceOpeningBossGigantamax(
                        sharedBossPokemon,
                        visualBossEntity,
                        players,
                        battles)));
    }

    private static void forceOpeningBossGigantamax(Pokemon sharedBossPokemon, PokemonEntity visualBossEntity,
            List<ServerPlayer> players, List<PokemonBattle> battles) {
        if (sharedBossPokemon == null || battles == null || battles.isEmpty()
                || !sharedBossPokemon.getGmaxFactor()) {
            return;
        }

        // The world entity is transformed first, then each battle's boss Pokémon.
        ensureWorldBossGigantamaxVisualState(visualBossEntity);

        // Once the shared Pokémon reports is_max, later battles only sync packets. If a dynamax
        // start fails, the next battle tries again.
        boolean sharedPokemonTransformed = sharedBossPokemon.getPersistentData().getBoolean("is_max");
        for (PokemonBattle battle : battles) {
            if (battle == null) {
                continue;
            }

            BattlePokemon bossBattlePokemon = getActiveBossBattlePokemon(battle);
            if (bossBattlePokemon == null) {
                continue;
            }

            if (!sharedPokemonTransformed) {
                sharedPokemonTransformed = invokeMegaShowdownDynamaxStart(battle, bossBattlePokemon);
            } else {
                syncMegaShowdownBattlePokemon(bossBattlePokemon);
            }
        }
    }

    /**
     * Returns true only when this call applied the G-Max effect; an already maxed entity just
     * keeps its aura loop running.
     */
    private static boolean ensureWorldBossGigantamaxVisualState(PokemonEntity visualBossEntity) {
        if (visualBossEntity == null || visualBossEntity.isRemoved() || visualBossEntity.getPokemon() == null
                || !BattleTower.isMegaShowdownAvailable()) {
            return false;
        }

        Pokemon visualBossPokemon = visualBossEntity.getPokemon();
        if (!visualBossPokemon.getGmaxFactor()) {
            return false;
        }

        // Applies the dynamax effect with the gmax aspect, sets the flag, starts scaling and keeps
        // the aura loop going.
        if (!visualBossPokemon.getPersistentData().getBoolean("is_max")) {
            boolean applied = invokeMegaShowdownWorldEffect(
                    visualBossEntity,
                    "mega_showdown:dynamax",
                    List.of("dynamax_form=gmax"));
            if (!applied) {
                return false;
            }
            visualBossPokemon.getPersistentData().putBoolean("is_max", true);
            startMegaShowdownWorldDynamaxScaling(visualBossPokemon);
            ensureBossWorldAuraLoop(visualBossEntity);
            return true;
        }

        ensureBossWorldAuraLoop(visualBossEntity);
        return false;
    }

    /**
     * Starts at most one aura loop per boss by checking and then setting a persistent flag on its
     * Pokémon.
     */
    private static void ensureBossWorldAuraLoop(PokemonEntity visualBossEntity) {
        if (!shouldEmitBossWorldAura(visualBossEntity)) {
            clearBossWorldAuraLoopFlag(visualBossEntity);
            return;
        }

        Pokemon visualBossPokemon = visualBossEntity.getPokemon();
        if (visualBossPokemon == null) {
            return;
        }

        if (visualBossPokemon.getPersistentData().getBoolean(BOSS_WORLD_AURA_ACTIVE_KEY)) {
            return;
        }

        visualBossPokemon.getPersistentData().putBoolean(BOSS_WORLD_AURA_ACTIVE_KEY, true);
        emitBossWorldAuraParticles(visualBossEntity);
        scheduleBossWorldAuraLoop(visualBossEntity);
    }

    /**
     * Each tick emits particles and schedules the next one, stopping and clearing the flag once
     * the boss is no longer active.
     */
    private static void scheduleBossWorldAuraLoop(PokemonEntity visualBossEntity) {
        if (visualBossEntity == null || visualBossEntity.isRemoved()
                || !(visualBossEntity.level() instanceof ServerLevel serverLevel)) {
            clearBossWorldAuraLoopFlag(visualBossEntity);
            return;
        }

        MinecraftServer server = serverLevel.getServer();
        if (server == null) {
            clearBossWorldAuraLoopFlag(visualBossEntity);
            return;
        }

        CompletableFuture.delayedExecutor(BOSS_WORLD_AURA_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .execute(() -> server.execute(() -> {
                    if (!shouldEmitBossWorldAura(visualBossEntity)) {
                        clearBossWorldAuraLoopFlag(visualBossEntity);
                        return;
                    }

                    emitBossWorldAuraParticles(visualBossEntity);
                    scheduleBossWorldAuraLoop(visualBossEntity);
                }));
    }

    private static boolean shouldEmitBossWorldAura(PokemonEntity visualBossEntity) {
        if (visualBossEntity == null || visualBossEntity.isRemoved() || visualBossEntity.getPokemon() == null) {
            return false;
        }
        // The aura runs only while BossInstance still lists this entity as an active boss.
        return BossInstance.isActiveBossEntity(visualBossEntity.getUUID());
    }

    /**
     * Clearing the flag lets a later ensureBossWorldAuraLoop start a new loop.
     */
    private static void clearBossWorldAuraLoopFlag(PokemonEntity visualBossEntity) {
        if (visualBossEntity == null || visualBossEntity.getPokemon() == null) {
            return;
        }
        visualBossEntity.getPokemon().getPersistentData().putBoolean(BOSS_WORLD_AURA_ACTIVE_KEY, false);
    }

    private static void emitBossWorldAuraParticles(PokemonEntity visualBossEntity) {
        if (visualBossEntity == null || visualBossEntity.isRemoved()
                || !(visualBossEntity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Pokemon visualBossPokemon = visualBossEntity.getPokemon();
        if (visualBossPokemon == null) {
            return;
        }

        DustParticleOptions primaryAura = getBossAuraParticleOptions(visualBossPokemon, false);
        DustParticleOptions secondaryAura = getBossAuraParticleOptions(visualBossPokemon, true);
        // Width and height have floors of 1.8 and 2.8; primary count is round(surface × 1.2)
        // clamped to 8..32. A 2 × 3 entity uses surface 8 and gets 10 primary and 3 secondary
        // particles.
        double width = Math.max(1.8, visualBossEntity.getBbWidth());
        double height = Math.max(2.8, visualBossEntity.getBbHeight());
        double auraSurface = Math.max(8.0, width * height);
        int primaryCount = Math.max(8, Math.min(32, (int) Math.round(auraSurface * 1.2)));
        // Secondary count is a fifth of the primary clamped to 3..8, or none when there is no
        // secondary color.
        int secondaryCount = secondaryAura == null ? 0 : Math.max(3, Math.min(8, primaryCount / 5));

        spawnBossAuraRing(serverLevel, visualBossEntity.position(), width, height, primaryAura, primaryCount);
        if (secondaryAura != null) {
            // The secondary ring is drawn slightly narrower at 88% width.
            spawnBossAuraRing(serverLevel, visualBossEntity.position(), width * 0.88, height, secondaryAura, secondaryCount);
        }
    }

    private static void spawnBossAuraRing(ServerLevel level, Vec3 origin, double width, double height,
            DustParticleOptions particle, int count) {
        if (level == null || origin == null || particle == null || count <= 0) {
            return;
        }

        // Radius is at least one block; each particle gets a random angle and a radius of 72% to
        // 127% of the base.
        double baseRadius = Math.max(1.0, width * 0.56);
        double minY = origin.y + 0.25;
        // Particles fall between 0.25 above the feet and height minus 0.1, with the top at least
        // 1.4 above the origin.
        double maxY = origin.y + Math.max(1.4, height - 0.1);

        for (int i = 0; i < count; i++) {
            double angle = Math.random() * Math.PI * 2.0;
            double radius = baseRadius * (0.72 + Math.random() * 0.55);
            double x = origin.x + Math.cos(angle) * radius;
            double z = origin.z + Math.sin(angle) * radius;
            double y = minY + (Math.random() * Math.max(0.2, maxY - minY));
            level.sendParticles(particle, x, y, z, 1, 0.04, 0.08, 0.04, 0.0);
        }
    }

    private static DustParticleOptions getBossAuraParticleOptions(Pokemon pokemon, boolean secondary) {
        Integer rgb = resolveBossAuraColorRgb(pokemon, secondary);
        // No color means no particle options, which skips that ring.
        if (rgb == null) {
            return null;
        }
        float scale = computeBossAuraScale(pokemon, secondary);
        return new DustParticleOptions(Vec3.fromRGB24(rgb).toVector3f(), scale);
    }

    private static float computeBossAuraScale(Pokemon pokemon, boolean secondary) {
        // Primary scale starts at 2.6 and secondary at 1.8, growing with the entity's size up to
        // 5.4 and 4.2.
        float baseScale = secondary ? 1.8F : 2.6F;
        if (pokemon == null || pokemon.getEntity() == null) {
            return baseScale;
        }

        double width = Math.max(1.5, pokemon.getEntity().getBbWidth());
        double height = Math.max(2.5, pokemon.getEntity().getBbHeight());
        // Example: width 10 gives 4.2, so the primary uses 4.2; width 4 and height 10 give 1.68,
        // so the base 2.6 is used.
        double scaleFromSize = Math.max(width * 0.42, height * 0.075);
        float computed = (float) Math.max(baseScale, scaleFromSize);
        float maxScale = secondary ? 4.2F : 5.4F;
        return Math.min(maxScale, computed);
    }

    private static Integer resolveBossAuraColorRgb(Pokemon pokemon, boolean secondary) {
        if (pokemon == null) {
            return null;
        }

        // Listed species get fixed colors; everything else uses its type's hue.
        String speciesName = pokemon.getSpecies() == null ? null : pokemon.getSpecies().getName().toLowerCase(Locale.ROOT);
        if (speciesName != null) {
            if ("orbeetle".equals(speciesName)) {
                return secondary ? 0x1E40AF : 0xE53935;
            }
            if ("rayquaza".equals(speciesName) || "rayquaza_mega".equals(speciesName)) {
                return secondary ? 0x000000 : 0x58E07B;
            }
            // These species only fix the primary color; their secondary still comes from the
            // secondary type.
            if (!secondary) {
                switch (speciesName) {
                    case "meowth":
                        return 0xF6C344;
                    case "groudon":
                    case "groudon_primal":
                        return 0xE65542;
                    case "kyogre":
                    case "kyogre_primal":
                        return 0x4EA7FF;
                    case "palkia":
                    case "palkia_origin":
                        return 0xF38CFF;
                    case "dialga":
                    case "dialga_origin":
                        return 0x77E0FF;
                    case "giratina":
                    case "giratina_origin":
                        return 0xD7B24D;
                    case "necrozma":
                    case "necrozma_ultra":
                        return 0xFFF16F;
                    case "eternatus":
                    case "eternatus_eternamax":
                        return 0xB35CFF;
                    default:
                        break;
                }
            }
        }

        ElementalType elementalType = secondary ? pokemon.getSecondaryType() : pokemon.getPrimaryType();
        if (elementalType == null) {
            // No primary type uses a fixed default color; no secondary type returns null, which
            // removes the secondary ring.
            return secondary ? null : 0xF6C344;
        }

        return elementalType.getHue();
    }

    private static void startMegaShowdownWorldDynamaxScaling(Pokemon pokemon) {
        if (pokemon == null) {
            return;
        }

        try {
            // Reads Mega Showdown's dynamax scale factor and starts its gradual scaling, both by
            // reflection; failures are logged only.
            Class<?> configClass = Class.forName("com.github.yajatkaul.mega_showdown.config.MegaShowdownConfig");
            float scaleFactor = configClass.getField("dynamaxScaleFactor").getFloat(null);
            Class<?> maxGimmickClass = Class.forName("com.github.yajatkaul.mega_showdown.gimmick.MaxGimmick");
            maxGimmickClass.getMethod("startGradualScaling", Pokemon.class, float.class)
                    .invoke(null, pokemon, scaleFactor);
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to trigger Mega Showdown world G-Max scaling for boss {}: {}",
                    pokemon.getDisplayName(true).getString(), e.getMessage());
        }
    }

    /**
     * Returns the boss's battle Pokémon from side 2's first active slot, or null if it cannot be
     * read.
     */
    private static BattlePokemon getActiveBossBattlePokemon(PokemonBattle battle) {
        if (battle == null || battle.getSide2() == null) {
            return null;
        }

        try {
            List<ActiveBattlePokemon> activePokemon = battle.getSide2().getActivePokemon();
            if (activePokemon == null || activePokemon.isEmpty()) {
                return null;
            }

            ActiveBattlePokemon activeBoss = activePokemon.getFirst();
            return activeBoss == null ? null : activeBoss.getBattlePokemon();
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to resolve active boss battle pokemon for battle {}: {}",
                    battle.getBattleId(), e.getMessage());
            return null;
        }
    }

    private static boolean invokeMegaShowdownDynamaxStart(PokemonBattle battle, BattlePokemon battlePokemon) {
        try {
                // Fires Mega Showdown's DynamaxStartCallback through its event invoker; true means
                // the call went through.
                Class<?> callbackClass = Class.forName("com.github.yajatkaul.mega_showdown.api.event.DynamaxStartCallback");
                Object event = callbackClass.getField("EVENT").get(null);
                Method invokerMethod = event.getClass().getDeclaredMethod("invoker");
                invokerMethod.setAccessible(true);
                Object invoker = invokerMethod.invoke(event);
                callbackClass.getMethod("onDynamaxStart", PokemonBattle.class, BattlePokemon.class, Boolean.class)
                        .invoke(invoker, battle, battlePokemon, Boolean.TRUE);
                return true;
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to trigger Mega Showdown opening G-Max for battle {}: {}",
                    battle != null ? battle.getBattleId() : null, e.getMessage());
            return false;
        }
    }

    /**
     * Applies a Mega Showdown effect to the entity's Pokémon by id; true when the call succeeds.
     */
    private static boolean invokeMegaShowdownWorldEffect(PokemonEntity entity, String effectId, List<String> aspects) {
        if (entity == null || entity.isRemoved() || entity.getPokemon() == null) {
            return false;
        }

        try {
                // Effect class and applyEffects signature differ between Mega Showdown versions
                Class<?> effectClass;
                // The Effect class is looked up in two packages, and applyEffects is tried with
                // and then without the Optional argument.
                try {
                        effectClass = Class.forName("com.github.yajatkaul.mega_showdown.api.codec.Effect");
                } catch (ClassNotFoundException ignored) {
                        effectClass = Class.forName("com.github.yajatkaul.mega_showdown.codec.Effect");
                }
                Object effect = effectClass.getMethod("getEffect", String.class).invoke(null, effectId);
                try {
                        effectClass.getMethod("applyEffects", Pokemon.class, List.class, Optional.class, PokemonEntity.class)
                                .invoke(effect, entity.getPokemon(), aspects, Optional.empty(), null);
                } catch (NoSuchMethodException ignored) {
                        effectClass.getMethod("applyEffects", Pokemon.class, List.class, PokemonEntity.class)
                                .invoke(effect, entity.getPokemon(), aspects, null);
                }
                return true;
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to trigger Mega Showdown world effect '{}'", effectId, e);
            return false;
        }
    }

    private static boolean applyWorldBossTransitionHeldItem(PokemonEntity entity, String itemIdString) {
        if (entity == null || entity.isRemoved() || itemIdString == null || itemIdString.isBlank()) {
            return false;
        }

        try {
            // "namespace:path" is used as given and a bare path gets the cobblemon namespace; a
            // split limit of 2 keeps any further colons in the path.
            String[] parts = itemIdString.split(":", 2);
            ResourceLocation itemId = parts.length == 2
                    ? ResourceLocation.fromNamespaceAndPath(parts[0], parts[1])
                    : ResourceLocation.fromNamespaceAndPath("cobblemon", parts[0]);
            // Unknown item ids are logged and skipped.
            if (!BuiltInRegistries.ITEM.containsKey(itemId)) {
                BattleTower.LOGGER.warn("[BossBattle] Unknown transition held item '{}'", itemIdString);
                return false;
            }

            Pokemon pokemon = entity.getPokemon();
            if (pokemon == null) {
                return false;
            }

            ItemStack existingItem = pokemon.heldItem();
            // An identical item already held counts as success without swapping.
            if (!existingItem.isEmpty() && itemId.equals(BuiltInRegistries.ITEM.getKey(existingItem.getItem()))) {
                return true;
            }

            pokemon.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(itemId)), false, false);
            return true;
        } catch (Exception e) {
            BattleTower.LOGGER.error("[BossBattle] Failed to apply transition held item '{}'", itemIdString, e);
            return false;
        }
    }

    /**
     * Pushes Mega Showdown's aspect update packets for this battle Pokémon; failures are logged
     * only.
     */
    private static void syncMegaShowdownBattlePokemon(BattlePokemon battlePokemon) {
        try {
                Class<?> aspectUtilsClass = Class.forName("com.github.yajatkaul.mega_showdown.utils.AspectUtils");
                aspectUtilsClass.getMethod("updatePackets", BattlePokemon.class).invoke(null, battlePokemon);
        } catch (Exception e) {
            BattleTower.LOGGER.warn("[BossBattle] Failed to sync Mega Showdown G-Max packets: {}", e.getMessage());
        }
    }

    /**
     * The minimum is the same as the cap, so boss parties must be exact.
     */
    private static int getBossPartyMinRequired(int requiredPlayers) {
        return getBossPartyCap(requiredPlayers);
    }

    private static boolean validateBossPartySize(ServerPlayer player, int requiredPlayers, boolean sendMessage) {
        int usableCount = countUsablePartyPokemon(player);
        int exactRequired = getBossPartyCap(requiredPlayers);
        // Only an exact usable count passes; a two-player boss needs exactly 3 non-fainted
        // Pokémon.
        if (usableCount == exactRequired) {
            return true;
        }

        if (sendMessage) {
            String key;
            switch (Math.max(1, Math.min(3, requiredPlayers))) {
                case 1 -> key = "boss.requirements.one_player_exact";
                case 2 -> key = "boss.requirements.two_player_exact";
                default -> key = "boss.requirements.three_player_exact";
            }
            player.sendSystemMessage(TranslationHelper.translate(key).withStyle(ChatFormatting.YELLOW));
        }
        return false;
    }

    /**
     * Counts non-fainted party slots; if reading fails, the count reached so far is returned.
     */
    private static int countUsablePartyPokemon(ServerPlayer player) {
        int count = 0;
        try {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            for (int i = 0; i < party.size(); i++) {
                Pokemon pokemon = party.get(i);
                if (pokemon != null && !pokemon.isFainted()) {
                    count++;
                }
            }
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to count usable Pokemon for {}: {}", player.getName().getString(), e.getMessage());
        }
        return count;
    }

    private static void orientBossTowardPlayers(PokemonEntity bossEntity, List<ServerPlayer> players) {
        if (bossEntity == null || players == null || players.isEmpty()) {
            return;
        }

        // Averages the positions of live players; with none, the boss keeps its current facing.
        Vec3 lookTarget = Vec3.ZERO;
        int count = 0;
        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) {
                continue;
            }
            lookTarget = lookTarget.add(player.position());
            count++;
        }

        if (count <= 0) {
            return;
        }

        lookTarget = lookTarget.scale(1.0 / count);

        double dx = lookTarget.x - bossEntity.getX();
        double dz = lookTarget.z - bossEntity.getZ();
        // Converts the direction to Minecraft yaw; players straight toward +z (dx 0, dz 5) give
        // atan2 90° minus 90, so yaw 0.
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;

        bossEntity.setYRot(yaw);
        bossEntity.setYBodyRot(yaw);
        bossEntity.setYHeadRot(yaw);
    }

    private static void applyBossVisualGlow(PokemonEntity bossEntity) {
        if (bossEntity == null || bossEntity.level() == null) {
            return;
        }

        // Infinite glowing with hidden particles.
        bossEntity.addEffect(new MobEffectInstance(MobEffects.GLOWING, Integer.MAX_VALUE, 0, false, false));

        if (!(bossEntity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A shared red scoreboard team, created once on first use, gives the glowing outline its
        // color.
        ServerScoreboard scoreboard = serverLevel.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam("battle_tower_boss_glow");
        if (team == null) {
            team = scoreboard.addPlayerTeam("battle_tower_boss_glow");
            team.setColor(ChatFormatting.RED);
        }
        scoreboard.addPlayerToTeam(bossEntity.getScoreboardName(), team);
    }

    private static void applyBossSpawnShockwave(ServerLevel level, Vec3 origin, List<ServerPlayer> players) {
        if (level == null || origin == null || players == null) {
            return;
        }

        // An explosion sound and six explosion particles at the spawn point.
        level.playSound(
            null,
            origin.x,
            origin.y,
            origin.z,
            SoundEvents.GENERIC_EXPLODE,
            SoundSource.HOSTILE,
            1.2f,
            0.85f
        );

        level.sendParticles(
            ParticleTypes.EXPLOSION,
            origin.x,
            origin.y + 0.7,
            origin.z,
            6,
            1.1,
            0.35,
            1.1,
            0.01
        );

        // Players within 8 horizontal blocks are pushed outward with strength 1.35 plus 0.30
        // upward and get a 28-tick screen shake.
        final double radius = 8.0;
        final double pushStrength = 1.35;
        final int shakeDurationTicks = 28;
        final float shakeYawDegrees = 2.8f;
        final float shakePitchDegrees = 1.6f;
        Set<UUID> processedPlayers = new HashSet<>();

        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            // A player listed twice is handled once.
            if (!processedPlayers.add(player.getUUID())) continue;

            Vec3 diff = player.position().subtract(origin);
            double horizontalSq = diff.x * diff.x + diff.z * diff.z;
            if (horizontalSq > radius * radius) {
                continue;
            }

            Vec3 horizontal = new Vec3(diff.x, 0.0, diff.z);
            // A player standing on the origin is pushed along +x.
            if (horizontal.lengthSqr() < 1.0E-6) {
                horizontal = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 impulse = horizontal.normalize().scale(pushStrength);
            player.push(impulse.x, 0.30, impulse.z);
            // hurtMarked makes the server send the new velocity to the client.
            player.hurtMarked = true;

            BattleTowerNetwork.sendToPlayer(player, new BattleTowerNetwork.BossScreenShakePayload(
                shakeDurationTicks,
                shakeYawDegrees,
                shakePitchDegrees
            ));
        }
    }

    /**
     * Sends one shake packet per distinct live player; a non-positive duration sends nothing.
     */
    private static void applyBossScreenShake(List<ServerPlayer> players, int durationTicks, float yawDegrees, float pitchDegrees) {
        if (players == null || durationTicks <= 0) {
            return;
        }

        Set<UUID> processedPlayers = new HashSet<>();
        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            if (!processedPlayers.add(player.getUUID())) continue;

            BattleTowerNetwork.sendToPlayer(player, new BattleTowerNetwork.BossScreenShakePayload(
                durationTicks,
                yawDegrees,
                pitchDegrees
            ));
        }
    }

    /**
     * Starts a 2v2 multi battle: two players against two trainers built from one six-Pokémon team,
     * returning player one's session.
     */
    private static BattleTowerSession startCoopBattle(
        ServerPlayer player1,
        ServerPlayer player2,
        TerminalOrigin playerOneOrigin,
        TerminalOrigin playerTwoOrigin
    ) {
        PlayerTowerData data1 = TowerDataManager.getPlayerData(player1.getUUID());
        TowerDataManager.getPlayerData(player2.getUUID());
        BattleSettings settings = data1.getBattleSettings();
        int currentFloor = data1.getCurrentFloor();
        // Trainer spawn and facing default to player one's terminal and facing.
        BlockPos trainerSpawnPos = playerOneOrigin.terminalPos();
        float trainerYaw = player1.getYRot() + 180.0f;

        String selectedArenaId = null;
        boolean teleportedToArena = false;

        BattleArenaService.SelectionOutcome arenaSelection = BattleArenaService.selectArena(player1.getServer(), occupiedArenaIds);
        if (arenaSelection.hasArena()) {
            BattleArena arena = arenaSelection.arena();
            BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(arena);

            // Both players must reach the arena; if only one did, that one is sent back and both
            // fight at the terminal.
            boolean playerOneTeleported = teleportPlayerToBattlePosition(player1, positions.dimension(), positions.coopPlayerOnePos(), positions.playerYaw());
            boolean playerTwoTeleported = teleportPlayerToBattlePosition(player2, positions.dimension(), positions.coopPlayerTwoPos(), positions.playerYaw());
            if (playerOneTeleported && playerTwoTeleported) {
                trainerSpawnPos = positions.npcPos();
                trainerYaw = positions.npcYaw();
                selectedArenaId = arena.id();
                teleportedToArena = true;
                player1.sendSystemMessage(TranslationHelper.translate("arena.teleport", selectedArenaId).withStyle(ChatFormatting.AQUA));
                player2.sendSystemMessage(TranslationHelper.translate("arena.teleport", selectedArenaId).withStyle(ChatFormatting.AQUA));
            } else {
                if (playerOneTeleported) {
                    teleportPlayerToTerminal(player1, playerOneOrigin);
                }
                if (playerTwoTeleported) {
                    teleportPlayerToTerminal(player2, playerTwoOrigin);
                }
                player1.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
                player2.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
            }
        } else if (arenaSelection.failure() == BattleArenaService.SelectionFailure.NO_AVAILABLE_ARENAS) {
            player1.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
            player2.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
        }

        RCTApi rctApi = BattleTower.getRCTApi();
        if (rctApi == null) {
            player1.sendSystemMessage(TranslationHelper.translate("error.rct_unavailable").withStyle(ChatFormatting.RED));
            player2.sendSystemMessage(TranslationHelper.translate("error.rct_unavailable").withStyle(ChatFormatting.RED));
            BattleTower.LOGGER.error("RCT API not initialized");
            if (teleportedToArena) {
                teleportPlayerToTerminal(player1, playerOneOrigin);
                teleportPlayerToTerminal(player2, playerTwoOrigin);
            }
            return null;
        }

        // The team is chosen with player one's UUID and settings.
        BattleTowerTeams.TeamResult teamResult = settings.getTeamMode() == BattleSettings.TeamMode.RANDOM
            ? BattleTowerTeams.getRandomTeamForFloor(currentFloor, player1.getUUID(), settings.isAllowLegendaries())
            : BattleTowerTeams.getTeamForFloor(currentFloor, player1.getUUID());
        Pokemon[] opponentTeam = teamResult.team;
        String trainerName = teamResult.trainerName;
        if (opponentTeam == null || opponentTeam.length == 0) {
            player1.sendSystemMessage(TranslationHelper.translate("error.failed_team").withStyle(ChatFormatting.RED));
            player2.sendSystemMessage(TranslationHelper.translate("error.failed_team").withStyle(ChatFormatting.RED));
            if (teleportedToArena) {
                teleportPlayerToTerminal(player1, playerOneOrigin);
                teleportPlayerToTerminal(player2, playerTwoOrigin);
            }
            return null;
        }

        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;
        // As in solo, opponents are forced and healed only when the longer BattleFormat.copy
        // overload exists.
        if (forcedLevel > 0 && forcedLevel <= 100 && isAcademyPresent()) {
            for (Pokemon pokemon : opponentTeam) {
                if (pokemon != null) {
                    pokemon.setLevel(forcedLevel);
                    pokemon.heal();
                }
            }
        }

        if (!BattleTowerConfig.get().allowNpcMega) {
            stripMegaStones(opponentTeam);
        }

        TrainerResult trainerResult = createTrainer(player1, trainerSpawnPos, trainerYaw, currentFloor, opponentTeam, settings, trainerName);
        if (trainerResult == null || trainerResult.trainer == null) {
            player1.sendSystemMessage(TranslationHelper.translate("error.failed_trainer").withStyle(ChatFormatting.RED));
            player2.sendSystemMessage(TranslationHelper.translate("error.failed_trainer").withStyle(ChatFormatting.RED));
            if (teleportedToArena) {
                teleportPlayerToTerminal(player1, playerOneOrigin);
                teleportPlayerToTerminal(player2, playerTwoOrigin);
            }
            return null;
        }

        TrainerNPC trainer = trainerResult.trainer;
        BattleTowerTrainerEntity trainerEntity = trainerResult.visualEntity;
        Zombie dummyEntity = trainerResult.dummyEntity;

        BattleRules.Builder rulesBuilder = new BattleRules.Builder();
        int maxItemUses = ItemUsageConfig.get().getMaxItemUsesForFloor(currentFloor);
        rulesBuilder.withMaxItemUses(maxItemUses);
        if (settings.getLevelMode().isForced()) {
            rulesBuilder.withAdjustPlayerLevels(true);
            rulesBuilder.withAdjustNPCLevels(true);
        }

        BattleRules battleRules = rulesBuilder.build();
        BattleFormat rctFormat = BattleFormat.GEN_9_MULTI;
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = rctFormat.getCobblemonBattleFormat();
        Map<UUID, Map<UUID, Integer>> forcedLevelSnapshot = new HashMap<>();
        if (forcedLevel > 0 && forcedLevel <= 100) {
            // Both players' real parties are forced, each with its own snapshot entry.
            if (isAcademyPresent()) {
                Map<UUID, Integer> originalLevels1 = applyForcedLevelFallback(player1, forcedLevel);
                if (!originalLevels1.isEmpty()) forcedLevelSnapshot.put(player1.getUUID(), originalLevels1);
                Map<UUID, Integer> originalLevels2 = applyForcedLevelFallback(player2, forcedLevel);
                if (!originalLevels2.isEmpty()) forcedLevelSnapshot.put(player2.getUUID(), originalLevels2);
            }
            cobblemonFormat = copyBattleFormatWithLevel(cobblemonFormat, forcedLevel);
        }

        TrainerPlayer playerTrainer1 = new TrainerPlayer(player1);
        TrainerPlayer playerTrainer2 = new TrainerPlayer(player2);
        // Needs at least six opponent Pokémon: the first three go to trainer1 and the next three
        // to the partner trainer.
        Pokemon[] team1 = new Pokemon[3];
        Pokemon[] team2 = new Pokemon[3];
        System.arraycopy(opponentTeam, 0, team1, 0, 3);
        System.arraycopy(opponentTeam, 3, team2, 0, 3);

        // The partner gets its own hidden dummy Zombie, not added to the world, like the one
        // createTrainer builds.
        Zombie dummyEntity2 = new Zombie(EntityType.ZOMBIE, (ServerLevel) player1.level());
        dummyEntity2.setPos(trainerSpawnPos.getX() + 0.5, trainerSpawnPos.getY(), trainerSpawnPos.getZ() + 0.5);
        dummyEntity2.setInvulnerable(true);
        dummyEntity2.setNoAi(true);
        dummyEntity2.setSilent(true);
        dummyEntity2.setInvisible(true);
        dummyEntity2.setCustomName(Component.literal(trainerName + " (Partner)"));
        dummyEntity2.setCustomNameVisible(false);

        // Gimmicks are set for each Pokémon using the same floor rules as createTrainer.
        boolean teraAllowed = GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.TERA);
        boolean dynamaxAllowed = GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.DYNAMAX);

        TrainerNPC.GimmicksMap gimmicksMap1 = new TrainerNPC.GimmicksMap();
        for (Pokemon pokemon : team1) {
            String teraType = null;
            if (teraAllowed && pokemon.getTeraType() != null) {
                teraType = pokemon.getTeraType().getId().getPath();
            }
            Gimmicks gimmicks = new Gimmicks(
                teraType,
                dynamaxAllowed,
                GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.Z_MOVE)
            );
            gimmicksMap1.to(pokemon, gimmicks);
        }

        TrainerNPC.GimmicksMap gimmicksMap2 = new TrainerNPC.GimmicksMap();
        for (Pokemon pokemon : team2) {
            String teraType = null;
            if (teraAllowed && pokemon.getTeraType() != null) {
                teraType = pokemon.getTeraType().getId().getPath();
            }
            Gimmicks gimmicks = new Gimmicks(
                teraType,
                dynamaxAllowed,
                GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.Z_MOVE)
            );
            gimmicksMap2.to(pokemon, gimmicks);
        }

        // The partner trainer takes the second trio and its own bag and AI.
        TrainerNPC trainer2 = new TrainerNPC(
            Text.literal(trainerName + " (Partner)"),
            team2,
            gimmicksMap2,
            createTrainerBag(currentFloor),
            createAIForFloor(currentFloor),
            dummyEntity2
        );
        // The first trainer takes the first trio and the dummy from createTrainer, whose visual
        // entity is shared by both sessions.
        TrainerNPC trainer1 = new TrainerNPC(
            Text.literal(trainerName),
            team1,
            gimmicksMap1,
            createTrainerBag(currentFloor),
            createAIForFloor(currentFloor),
            dummyEntity
        );

        com.cobblemon.mod.common.battles.BattleFormat finalFormat = cobblemonFormat;
        // Two player trainers against two NPC trainers under the multi format.
        UUID battleId = rctApi.getBattleManager().startBattle(
            List.of(playerTrainer1, playerTrainer2),
            List.of(trainer1, trainer2),
            () -> finalFormat,
            battleRules
        );
        if (battleId == null && !forcedLevelSnapshot.isEmpty()) {
            restoreForcedLevelsSnapshot(forcedLevelSnapshot, player1.getServer());
        }
        if (battleId != null) {
            if (!forcedLevelSnapshot.isEmpty()) recordForcedLevelSnapshot(battleId, forcedLevelSnapshot);
            BattleTower.trackBattle(battleId);
            BattleTower.registerBattleMode(battleId, settings.getBattleMode().name());
            BattleTower.registerBattleGimmicks(battleId, currentFloor);

            // Every Pokémon in the battle is tracked and copied into both sessions.
            Set<UUID> trackedPokemon = new HashSet<>();
            try {
                BattleState battleState = rctApi.getBattleManager().getState(battleId);
                if (battleState != null) {
                    PokemonBattle battle = battleState.getBattle();
                    for (BattleActor actor : battle.getActors()) {
                        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                            Pokemon effectedPokemon = battlePokemon.getEffectedPokemon();
                            BattleTower.trackPokemon(effectedPokemon.getUuid());
                            trackedPokemon.add(effectedPokemon.getUuid());
                        }
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("Failed to track Pokemon UUIDs", e);
            }

            // Both sessions share battle id, opponent team and trainer entities but keep their own
            // return origin.
            BattleTowerSession session1 = new BattleTowerSession(
                battleId,
                player1.getUUID(),
                currentFloor,
                opponentTeam,
                trainerEntity,
                dummyEntity,
                selectedArenaId,
                playerOneOrigin.dimension(),
                playerOneOrigin.returnPos(),
                playerOneOrigin.returnYaw(),
                playerOneOrigin.returnPitch(),
                teleportedToArena,
                false
            );
            BattleTowerSession session2 = new BattleTowerSession(
                battleId,
                player2.getUUID(),
                currentFloor,
                opponentTeam,
                trainerEntity,
                dummyEntity,
                selectedArenaId,
                playerTwoOrigin.dimension(),
                playerTwoOrigin.returnPos(),
                playerTwoOrigin.returnYaw(),
                playerTwoOrigin.returnPitch(),
                teleportedToArena,
                false
            );

            session1.trackedPokemon.addAll(trackedPokemon);
            session2.trackedPokemon.addAll(trackedPokemon);

            // With both sessions stored under one battle id, the id and arena stay reserved until
            // neither session remains.
            activeSessions.put(player1.getUUID(), session1);
            activeSessions.put(player2.getUUID(), session2);
            activeBattleIds.add(battleId);
            reserveArena(battleId, selectedArenaId);

            ActivePlayerTracker.updateSession(
                player1.getUUID(),
                player1.getName().getString(),
                currentFloor,
                settings.getBattleMode().name()
            );
            ActivePlayerTracker.updateSession(
                player2.getUUID(),
                player2.getName().getString(),
                currentFloor,
                settings.getBattleMode().name()
            );
            broadcastActivePlayersToAll(player1.getServer());

            player1.sendSystemMessage(TranslationHelper.translate("battle.coop_floor", currentFloor).withStyle(ChatFormatting.GOLD));
            player2.sendSystemMessage(TranslationHelper.translate("battle.coop_floor", currentFloor).withStyle(ChatFormatting.GOLD));
            player1.sendSystemMessage(TranslationHelper.translate("battle.partner", player2.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
            player2.sendSystemMessage(TranslationHelper.translate("battle.partner", player1.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
            return session1;
        }

        // On start failure both players are sent back if teleported and told the co-op battle
        // failed.
        if (teleportedToArena) {
            teleportPlayerToTerminal(player1, playerOneOrigin);
            teleportPlayerToTerminal(player2, playerTwoOrigin);
        }
        player1.sendSystemMessage(TranslationHelper.translate("error.failed_coop").withStyle(ChatFormatting.RED));
        player2.sendSystemMessage(TranslationHelper.translate("error.failed_coop").withStyle(ChatFormatting.RED));
        return null;
    }

    public static void onBattleWin(ServerPlayer player) {
        // Players whose win opens phase 2 are ignored here; their session stays until the phase-2
        // start removes it.
        if (BOSS_PHASE2_PENDING.contains(player.getUUID())) return;

        // Any other win clears the player's phase-2 bookkeeping.
        BOSS_PHASE2_GROUPS.remove(player.getUUID());
        BOSS_PHASE2_TEAMS.remove(player.getUUID());
        BOSS_PHASE2_ACTIVE_POKEMON.remove(player.getUUID());
        BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS.remove(player.getUUID());

        // Remove the session first so a repeated battle-end event finds nothing to process
        BattleTowerSession session = activeSessions.remove(player.getUUID());
        // No session means this win was already handled or was not a tower battle.
        if (session == null) {
            return;
        }
        // Battle id and arena are released only once no other session uses this battle.
        unregisterBattleId(session.battleId);

        // Restore forced Pokemon levels
        restoreForcedLevels(session.battleId, player.getServer());
        // Clean up manual Pokemon levels
        BattleTower.cleanupBattle(session.battleId);

        // Cleanup battle Pokémon entities (same cleanup as onBattleLoss)
        cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());


        // Discard the battle entities
        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }

        // The return to the terminal waits 3.5 seconds and uses the player as looked up then.
        scheduleReturnPlayerToTerminalIfNeeded(player, session, POST_WIN_RETURN_DELAY_MS);

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        // Cleanup still happens without an active run, but no floor advance.
        if (!data.isRunActive()) {
            return;
        }

        // Advances the floor and streak, then saves and reports the new floor.
        data.onWin();
        BattleTowerTaskHandler.onBattleWon(player);
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(TranslationHelper.translate("result.victory").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        player.sendSystemMessage(TranslationHelper.translate("result.floor_streak", data.getCurrentFloor(), data.getCurrentStreak()).withStyle(ChatFormatting.YELLOW));

        // The tracker shows the next floor to be fought.
        ActivePlayerTracker.updateSession(player.getUUID(), player.getName().getString(),
                data.getCurrentFloor(), data.getBattleSettings().getBattleMode().name());
        broadcastActivePlayersToAll(player.getServer());
        NetworkHelper.sendDataToClient(player);
    }

    private static void clearBossPhaseVisuals(ServerPlayer player, int floor, String context) {
        if (player == null) return;
        // Only floors with the Giratina presentation or phase music need clearing.
        if (!BossBattleTeams.usesGiratinaPhasePresentation(floor) && !BossBattleTeams.usesPhaseMusic(floor)) return;

        if (BossBattleTeams.usesGiratinaPhasePresentation(floor)) {
            try {
                net.minecraft.world.level.storage.ServerLevelData wd =
                        (net.minecraft.world.level.storage.ServerLevelData) player.serverLevel().getLevelData();
                // Resets clear weather for 6000 ticks and removes darkness; a failure is logged
                // with the context label.
                wd.setClearWeatherTime(6000);
                wd.setRainTime(0);
                wd.setThunderTime(0);
                wd.setRaining(false);
                wd.setThundering(false);
                player.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
            } catch (Exception e) {
                BattleTower.LOGGER.error("Error clearing Giratina effects on {}", context, e);
            }
            battle.tower.network.BattleTowerNetwork.sendToPlayer(player, new battle.tower.network.BattleTowerNetwork.GiratinaStopMusicPayload());
        }

        if (BossBattleTeams.usesPhaseMusic(floor)) {
            battle.tower.network.BattleTowerNetwork.sendToPlayer(player, new battle.tower.network.BattleTowerNetwork.BossStopMusicPayload());
        }
    }

    /**
     * Unlike onBattleWin there is no pending-phase-2 check, so a loss always ends the run.
     */
    public static void onBattleLoss(ServerPlayer player) {
        BOSS_PHASE2_GROUPS.remove(player.getUUID());
        BOSS_PHASE2_TEAMS.remove(player.getUUID());
        BOSS_PHASE2_ACTIVE_POKEMON.remove(player.getUUID());
        BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS.remove(player.getUUID());

        BattleTowerSession session = activeSessions.remove(player.getUUID());
        if (session == null) {
            return;
        }
        unregisterBattleId(session.battleId);

        // Boss sessions also clear weather, darkness and music.
        if (session.bossEncounter) {
            clearBossPhaseVisuals(player, session.floor, "loss");
        }

        // Restore forced Pokemon levels before any cleanup
        restoreForcedLevels(session.battleId, player.getServer());
        
        // Clean up manual Pokemon levels
        BattleTower.cleanupBattle(session.battleId);

        // Remove battle Pokemon entities
        cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());

        // Discard the battle entities
        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }

        // The return is immediate, not delayed as after a win.
        returnPlayerToTerminalIfNeeded(player, session);

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        
        if (!data.isRunActive()) {
            return;
        }

        // Floors reached is the current floor minus one, captured before onLoss is called.
        int floorsReached = data.getCurrentFloor() - 1;
        BattleSettings completedSettings = data.getBattleSettings();
        // onLoss returns the BP earned for the run.
        int earnedBP = data.onLoss();
        
        BattleTowerTaskHandler.onRunCompleted(player, completedSettings);
        
        // Clear used teams for team tracking
        TeamTracker.clearUsedTeams(player.getUUID());
        
        // The run is over, so the active-player entry is removed rather than updated.
        ActivePlayerTracker.removeSession(player.getUUID());
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(TranslationHelper.translate("result.defeat").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        player.sendSystemMessage(TranslationHelper.translate("result.reached_floor", floorsReached).withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(TranslationHelper.translate("result.bp_earned", earnedBP).withStyle(ChatFormatting.GOLD));
        NetworkHelper.sendDataToClient(player);
        broadcastActivePlayersToAll(player.getServer());
    }


    /**
     * Passes only when the party holds the same Pokémon as the snapshot, with the same species,
     * held item and ability; any exception fails it.
     */
    private static boolean validatePartyMatchesSnapshot(ServerPlayer player, TeamSnapshot snapshot) {
        try {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            List<Pokemon> snapshotTeam = snapshot.getOriginalTeam();

            List<Pokemon> currentParty = new ArrayList<>();
            // Every non-null slot counts here, fainted or not.
            for (int i = 0; i < party.size(); i++) {
                Pokemon pokemon = party.get(i);
                if (pokemon != null) {
                    currentParty.add(pokemon);
                }
            }

            // Count is compared first, then the UUID sets, then each Pokémon's details.
            if (currentParty.size() != snapshotTeam.size()) {
                return false;
            }

            Set<UUID> snapshotUUIDs = new HashSet<>();
            for (Pokemon pokemon : snapshotTeam) {
                snapshotUUIDs.add(pokemon.getUuid());
            }

            Set<UUID> currentUUIDs = new HashSet<>();
            for (Pokemon pokemon : currentParty) {
                currentUUIDs.add(pokemon.getUuid());
            }

            if (!snapshotUUIDs.equals(currentUUIDs)) {
                return false;
            }

            Map<UUID, Pokemon> snapshotMap = new HashMap<>();
            for (Pokemon pokemon : snapshotTeam) {
                snapshotMap.put(pokemon.getUuid(), pokemon);
            }

            for (Pokemon currentPokemon : currentParty) {
                Pokemon snapshotPokemon = snapshotMap.get(currentPokemon.getUuid());

                if (snapshotPokemon == null) {
                    return false;
                }

                // Check species only, not form
                if (!snapshotPokemon.getSpecies().equals(currentPokemon.getSpecies())) {
                    // Species only, so a form change is allowed.
                    return false;
                }

                net.minecraft.world.item.ItemStack snapItem = snapshotPokemon.heldItem();
                net.minecraft.world.item.ItemStack currItem = currentPokemon.heldItem();
                
                // An empty stack is written as "none", so no item on both sides matches.
                String snapItemId = snapItem.isEmpty() ? "none" : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(snapItem.getItem()).toString();
                String currItemId = currItem.isEmpty() ? "none" : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(currItem.getItem()).toString();
                
                if (!snapItemId.equals(currItemId)) {
                    return false;
                }

                // Abilities are compared by name.
                if (!snapshotPokemon.getAbility().getName().equals(currentPokemon.getAbility().getName())) {
                    return false;
                }


            }

            return true;
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to validate party: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Spawns the visible trainer entity and builds the RCT trainer around a hidden dummy Zombie;
     * returns null on any failure.
     */
    private static TrainerResult createTrainer(ServerPlayer player, BlockPos spawnPos, float npcYaw, int floor,
                                              Pokemon[] team, BattleSettings settings, String trainerName) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        try {
            // Force-load the spawn chunk
            ensureChunkLoaded(serverLevel, spawnPos);
            
            // Bag contents and AI strength both depend on the floor.
            TrainerBag bag = createTrainerBag(floor);
            RCTBattleAI battleAI = createAIForFloor(floor);

            // Center the position on the block
            double posX = spawnPos.getX() + 0.5;
            // x and z are centered on the block; y is the block's own height.
            double posY = spawnPos.getY();
            double posZ = spawnPos.getZ() + 0.5;
            
            // Create visual trainer entity using custom entity class (fully passive)
            BattleTowerTrainerEntity trainerEntity = new BattleTowerTrainerEntity(
                BattleTowerEntities.BATTLE_TOWER_TRAINER.get(),
                serverLevel
            );
            // The visual entity takes the player's cached skin texture, the trainer name and the
            // given facing, and is invulnerable and not moved by physics.
            trainerEntity.setPos(posX, posY, posZ);
            // Cache the player's skin texture property on the trainer entity
            trainerEntity.cacheOwnerTextureProperty(player);
            trainerEntity.setTrainerName(trainerName);
            trainerEntity.setEntityYaw(npcYaw);
            trainerEntity.setInvulnerable(true);
            trainerEntity.setNoGravity(true);
            trainerEntity.noPhysics = true;
            
            // Set a marker texture for a random skin
            trainerEntity.setCustomSkin("__random__");
            
            // Spawned in the world and tracked under the player's UUID.
            serverLevel.addFreshEntity(trainerEntity);
            
            // Track trainer entity in BattleTower's entity tracking system
            BattleTower.trackTrainerEntity(player.getUUID(), trainerEntity);
            
            // Create a standard Zombie as the dummy entity for RCT-api Pokemon battles
            Zombie dummyEntity = new Zombie(EntityType.ZOMBIE, serverLevel);
            // The dummy is invisible, silent, invulnerable and without AI, with the trainer name
            // hidden.
            dummyEntity.setPos(posX, posY, posZ);
            dummyEntity.setInvulnerable(true);
            dummyEntity.setNoAi(true);
            dummyEntity.setSilent(true);
            dummyEntity.setInvisible(true);
            dummyEntity.setCustomName(Component.literal(trainerName));
            dummyEntity.setCustomNameVisible(false);
            // NOTE: Do NOT add dummyEntity to world! It's only used as entity reference for RCT-api.
            
            // Set up gimmicks for each Pokemon based on current floor restrictions
            TrainerNPC.GimmicksMap gimmicksMap = new TrainerNPC.GimmicksMap();
            // Tera type is passed only when tera is allowed on this floor and the Pokémon has one.
            boolean teraAllowed = GimmickRestrictions.isGimmickAllowed(floor, GimmickRestrictions.Gimmick.TERA);
            boolean dynamaxAllowed = GimmickRestrictions.isGimmickAllowed(floor, GimmickRestrictions.Gimmick.DYNAMAX);
            
            for (Pokemon pokemon : team) {
                String teraType = null;
                if (teraAllowed && pokemon.getTeraType() != null) {
                    teraType = pokemon.getTeraType().getId().getPath();
                }
                
                Gimmicks gimmicks = new Gimmicks(
                    teraType,
                    dynamaxAllowed,
                    GimmickRestrictions.isGimmickAllowed(floor, GimmickRestrictions.Gimmick.Z_MOVE)
                );
                gimmicksMap.to(pokemon, gimmicks);
                BattleTower.LOGGER.debug("Set gimmicks for {}: tera={}, dynamax={}", 
                    pokemon.getSpecies().getName(), teraType, dynamaxAllowed);
            }

            // The RCT trainer refers to the dummy, while the visible entity stays separate.
            TrainerNPC trainer = new TrainerNPC(
                Text.literal(trainerName),
                team,
                gimmicksMap,
                bag,
                battleAI,
                dummyEntity  // Use the dummy entity for RCT-api battle
            );

            return new TrainerResult(trainer, trainerEntity, dummyEntity);
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to create trainer: {}", e.getMessage());
            return null;
        }
    }

    private static TrainerBag createTrainerBag(int floor) {
        TrainerBag bag = new TrainerBag();

        try {
            // Floors add items cumulatively: floor 12 gets 2 potions, 2 super potions, 2 hyper
            // potions and 1 full heal; floor 18 adds 2 max potions and a revive, 10 items in all.
            if (floor >= 3) {
                bag.add("cobblemon:potion", 2);
            }
            if (floor >= 7) {
                bag.add("cobblemon:super_potion", 2);
            }
            if (floor >= 12) {
                bag.add("cobblemon:hyper_potion", 2);
                bag.add("cobblemon:full_heal", 1);
            }
            if (floor >= 18) {
                bag.add("cobblemon:max_potion", 2);
                bag.add("cobblemon:revive", 1);
            }
        } catch (Exception e) {
            BattleTower.LOGGER.warn("Failed to add items to trainer bag: {}", e.getMessage());
        }

        return bag;
    }

    /**
     * Creates an RCTBattleAI with difficulty scaling based on floor number.
     * Affects:
     * - Move selection bias
     * - Status move bias
     * - Switch bias
     * - Item usage bias
     * - Selection margin (higher floors use a smaller margin)
     */
    private static RCTBattleAI createAIForFloor(int floor) {
        RCTBattleAIConfig.Builder configBuilder = new RCTBattleAIConfig.Builder();
        
        // Scale AI difficulty based on floor tiers
        if (floor <= 5) {
            // Tiers are floors up to 5, 6 to 10, 11 to 20, and 21 and above.
            configBuilder
                .withMoveBias(0.15)
                .withStatusMoveBias(0.10)
                .withSwitchBias(0.10)
                .withItemBias(0.10)
                .withMaxSelectMargin(0.4);
        } else if (floor <= 10) {
            configBuilder
                .withMoveBias(0.40)
                .withStatusMoveBias(0.30)
                .withSwitchBias(0.30)
                .withItemBias(0.40)
                .withMaxSelectMargin(0.3);
        } else if (floor <= 20) {
            configBuilder
                .withMoveBias(0.75)
                .withStatusMoveBias(0.65)
                .withSwitchBias(0.65)
                .withItemBias(0.75)
                .withMaxSelectMargin(0.15);
        } else {
            // Floors 21+ - near-perfect play
            configBuilder
                .withMoveBias(0.95)
                .withStatusMoveBias(0.90)
                .withSwitchBias(0.90)
                .withItemBias(0.95)
                .withMaxSelectMargin(0.05);
        }
        
        return new RCTBattleAI(configBuilder.build());
    }

    /**
     * Discards Pokemon entities belonging to the battle or to the tracked Pokemon UUIDs,
     * except active boss entities, and removes the tracked UUIDs from BattleTower's set.
     */
    private static void cleanupTrackedPokemon(UUID battleId, Set<UUID> pokemonIds, net.minecraft.server.MinecraftServer server) {
        // Nothing to do when there is neither a battle id nor any tracked UUID.
        if (battleId == null && (pokemonIds == null || pokemonIds.isEmpty())) {
            return;
        }

        // Works on a copy of the tracked ids.
        Set<UUID> trackedPokemonIds = pokemonIds == null ? java.util.Collections.emptySet() : new HashSet<>(pokemonIds);
        int removedEntities = 0;

        // Discard actual Pokemon entities from all levels
        if (server != null) {
            try {
                for (ServerLevel level : server.getAllLevels()) {
                    java.util.List<PokemonEntity> pokemonToRemove = new java.util.ArrayList<>();

                    for (Entity entity : level.getAllEntities()) {
                        if (entity instanceof PokemonEntity pokemonEntity) {
                            // Preserve every registered active boss entity
                            if (BossInstance.isActiveBossEntity(pokemonEntity.getUUID())) {
                                // Active boss entities are kept even if they match the battle.
                                continue;
                            }

                            UUID entityBattleId = pokemonEntity.getBattleId();
                            UUID pokemonUuid = pokemonEntity.getPokemon() != null ? pokemonEntity.getPokemon().getUuid() : null;

                            // An entity is removed if it belongs to this battle or its Pokémon is
                            // tracked.
                            boolean matchesBattle = battleId != null && battleId.equals(entityBattleId);
                            boolean matchesTrackedPokemon = pokemonUuid != null && trackedPokemonIds.contains(pokemonUuid);

                            if (matchesBattle || matchesTrackedPokemon) {
                                pokemonToRemove.add(pokemonEntity);
                            }
                        }
                    }

                    // Entities are collected first and discarded after the scan, so the entity
                    // list is not changed while it is being read.
                    for (PokemonEntity pokemonEntity : pokemonToRemove) {
                        pokemonEntity.discard();
                        removedEntities++;
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.warn("Failed to discard tracked battle clone entities", e);
            }
        }

        try {
            // Reads BattleTower's private pokemonInBattleTowerBattles set by reflection and
            // removes the tracked UUIDs from it.
            java.lang.reflect.Field field = BattleTower.class.getDeclaredField("pokemonInBattleTowerBattles");
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Set<?> set) {
                for (UUID pokemonId : trackedPokemonIds) {
                    set.remove(pokemonId);
                }
            }
        } catch (Exception e) {
            BattleTower.LOGGER.warn("Failed to cleanup tracked Pokemon UUIDs", e);
        }

        if (removedEntities > 0) {
            BattleTower.LOGGER.info("Discarded {} Battle Tower Pokemon entities during cleanup for battle {}", removedEntities, battleId);
        }
    }


    /**
     * Sets the battle clone's state to inactive.
     */
    private static void preserveBattleCloneOwnership(Pokemon originalPokemon, BattlePokemon battlePokemon) {
        if (originalPokemon == null || battlePokemon == null) return;

        // Sets the battle copy, not the original, to the inactive state.
        Pokemon battleClone = battlePokemon.getEffectedPokemon();
        if (battleClone == null) {
            return;
        }

        battleClone.setState(new InactivePokemonState());
    }



    /**
     * Discards visual trainer and dummy battle entities for a session.
     */
    private static void discardSessionEntities(BattleTowerSession session) {
        // Discards whichever of the two entities still exists.
        if (session == null) return;
        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }
    }
    /**
     * Removes Mega Stones from team Pokémon.
     * Any zamega item is removed; mega_showdown items are removed when their
     * item ID ends with 'ite', 'itez', 'ite_x' or 'ite_y'.
     */
    private static void stripMegaStones(Pokemon[] team) {
        for (Pokemon pokemon : team) {
            if (pokemon == null) continue;
            net.minecraft.world.item.ItemStack heldItem = pokemon.heldItem();
            if (heldItem.isEmpty()) continue;
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(heldItem.getItem());
            String ns = key.getNamespace();
            String path = key.getPath();
            // CobblemonMegaShowdown: mega_showdown:*ite / *itez / *ite_x / *ite_y
            // Zammy_Stones: zamega:*
            boolean isCobblemonMegaShowdown = ns.equals("mega_showdown");
            // Only held items from the mega_showdown and zamega namespaces are checked.
            boolean isZammyStone = ns.equals("zamega");
            boolean isMegaStoneByPattern = isCobblemonMegaShowdown && (
                    path.endsWith("ite") || path.endsWith("itez") || path.endsWith("ite_x") || path.endsWith("ite_y"));
            if (isZammyStone || isMegaStoneByPattern) {
                pokemon.removeHeldItem();
            }
        }
    }

    /**
     * Teleports to the block's center with the given yaw and the player's own pitch; false only
     * when the dimension does not exist.
     */
    private static boolean teleportPlayerToBattlePosition(ServerPlayer player, ResourceKey<Level> dimension,
            BlockPos pos, float yaw) {
        ServerLevel targetLevel = player.getServer().getLevel(dimension);
        if (targetLevel == null) return false;
        // The chunk is loaded before and after the teleport.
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

    private static void returnPlayerToTerminalIfNeeded(ServerPlayer player, BattleTowerSession session) {
        // Nothing happens unless the session teleported the player and has a return position.
        if (!session.teleportedToArena || session.returnPos == null) return;
        teleportPlayerToExactPosition(player, session.returnDimension, session.returnPos, session.returnYaw, session.returnPitch);
    }

    private static void scheduleReturnPlayerToTerminalIfNeeded(ServerPlayer player, BattleTowerSession session, long delayMs) {
        if (player == null || session == null || !session.teleportedToArena || session.returnPos == null) return;

        MinecraftServer server = player.getServer();
        // With no server the return happens immediately.
        if (server == null) {
            returnPlayerToTerminalIfNeeded(player, session);
            return;
        }

        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() -> {
            server.execute(() -> {
                // The player is looked up again when the delay ends; a player who left is skipped.
                ServerPlayer livePlayer = server.getPlayerList().getPlayer(player.getUUID());
                if (livePlayer == null || livePlayer.isRemoved()) return;
                returnPlayerToTerminalIfNeeded(livePlayer, session);
            });
        });
    }

    private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
        // Chunk coordinates are block coordinates shifted right by 4; x 33 gives chunk 2, x -1
        // gives chunk -1.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        level.getChunk(chunkX, chunkZ);
    }

    private static boolean teleportPlayerToExactPosition(ServerPlayer player, ResourceKey<Level> dimension, Vec3 pos,
            float yaw, float pitch) {
        ServerLevel targetLevel = player.getServer().getLevel(dimension);
        if (targetLevel == null) return false;
        // The chunk containing the exact position is loaded before and after teleporting.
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
        BattleTowerSession removed = activeSessions.remove(playerUUID);
        if (removed != null) {
            unregisterBattleId(removed.battleId);
        }
    }

    /**
     * Removes every session on this battle, for example both co-op players, collecting keys first
     * so the map is not changed during iteration.
     */
    public static void removeSessionsForBattle(UUID battleId) {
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

        // Once no session points at the battle, unregisterBattleId frees its id and arena.
        unregisterBattleId(battleId);
    }

    public static boolean hasActiveSession(UUID playerUUID) {
        return activeSessions.containsKey(playerUUID);
    }

    /**
     * True only when the player has a session and it is a boss encounter.
     */
    public static boolean isPlayerInActiveBossEncounter(UUID playerUUID) {
        if (playerUUID == null) return false;

        BattleTowerSession session = activeSessions.get(playerUUID);
        return session != null && session.bossEncounter;
    }

    public static boolean isBattleTowerBattle(UUID battleId) {
        return activeBattleIds.contains(battleId);
    }

    /**
     * Scans the session values, since several players can share one battle id.
     */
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
     * Clears startup tracking, then ends or stops the battle, makes sure it leaves Cobblemon's
     * registry, and for a boss battle still starting up removes its leftover entities.
     */
    static void stopPokemonBattleSafely(PokemonBattle battle, String context) {
        if (battle == null) return;

        UUID battleId = battle.getBattleId();
        clearBossStartupRepairTracking(battleId);
        boolean abortInitializingBossBattle = false;
        Set<UUID> abortCleanupPokemonIds = Collections.emptySet();
        MinecraftServer abortCleanupServer = null;

        if (!battle.getEnded()) {
            // A boss battle still starting up is ended with end() instead of stop(), and its
            // Pokémon ids and server are captured first for entity cleanup.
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

                // If stop or abort throws, end() is tried once more and any failure is logged.
                try {
                    battle.end();
                } catch (Exception endException) {
                    BattleTower.LOGGER.error("Failed to end battle {} during {} after stop() fallback", battleId, context, endException);
                }
            }
        }

        // Runs even for battles already marked ended, in case they are still registered.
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

                // Both the battle Pokémon's UUID and its effected Pokémon's UUID are collected.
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

        // Cleans up immediately and again after 700 ms on the server thread.
        cleanupTrackedPokemon(battleId, cleanupPokemonIds, server);
        CompletableFuture.delayedExecutor(BOSS_ABORT_ENTITY_CLEANUP_RETRY_MS, TimeUnit.MILLISECONDS).execute(() -> {
            server.execute(() -> cleanupTrackedPokemon(battleId, cleanupPokemonIds, server));
        });
    }

    static void scheduleBossBattleEndVerification(MinecraftServer server, List<ServerPlayer> participants,
                                                  Set<UUID> endedBattleIds, String context) {
        if (server == null || endedBattleIds == null || endedBattleIds.isEmpty()) {
            return;
        }

        // Copies the ids and player UUIDs so later changes by the caller do not affect the checks.
        Set<UUID> battleIds = new HashSet<>(endedBattleIds);
        Set<UUID> playerIds = new HashSet<>();
        if (participants != null) {
            for (ServerPlayer participant : participants) {
                if (participant != null) {
                    playerIds.add(participant.getUUID());
                }
            }
        }

        CompletableFuture.delayedExecutor(BOSS_END_VERIFY_INITIAL_DELAY_MS, TimeUnit.MILLISECONDS).execute(() -> {
            runBossBattleEndVerification(server, battleIds, playerIds, context, 1);
        });
    }

    private static void runBossBattleEndVerification(MinecraftServer server, Set<UUID> endedBattleIds,
                                                     Set<UUID> playerIds, String context, int attempt) {
        if (server == null || endedBattleIds == null || endedBattleIds.isEmpty()) {
            return;
        }

        // Each pass runs on the server thread.
        server.execute(() -> {
            Set<UUID> lingeringBattleIds = new HashSet<>();
            Set<PokemonBattle> battlesToClose = new HashSet<>();

            for (UUID battleId : endedBattleIds) {
                // Startup tracking for each ended battle is cleared on every pass.
                clearBossStartupRepairTracking(battleId);
                PokemonBattle lingeringBattle = BattleRegistry.getBattle(battleId);
                if (lingeringBattle != null) {
                    lingeringBattleIds.add(battleId);
                    battlesToClose.add(lingeringBattle);
                }
            }

            // A player still registered in one of the ended battles also counts as lingering.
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
                        BOSS_END_VERIFY_MAX_ATTEMPTS,
                        lingeringBattleIds
                );
            }

            // Each lingering battle is stopped, cleaned up, unregistered and has its levels
            // restored.
            for (PokemonBattle lingeringBattle : battlesToClose) {
                UUID battleId = lingeringBattle.getBattleId();
                stopPokemonBattleSafely(lingeringBattle, context + " registry verification attempt " + attempt);
                BattleTower.cleanupBattle(battleId);
                unregisterBattleId(battleId);
                restoreForcedLevels(battleId, server);
            }

            // Online players get a data sync after each pass.
            for (UUID playerId : playerIds) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    NetworkHelper.sendDataToClient(player);
                }
            }

            boolean needsRetry = false;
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

            // Retries while any ended battle is still registered, up to four passes.
            if (needsRetry && attempt < BOSS_END_VERIFY_MAX_ATTEMPTS) {
                CompletableFuture.delayedExecutor(BOSS_END_VERIFY_RETRY_DELAY_MS, TimeUnit.MILLISECONDS).execute(() -> {
                    runBossBattleEndVerification(server, endedBattleIds, playerIds, context, attempt + 1);
                });
            }
        });
    }

    private static void ensureBattleRemovedFromRegistry(PokemonBattle battle, String context) {
        if (battle == null) return;

        UUID battleId = battle.getBattleId();
        // Already gone from the registry means nothing to do.
        PokemonBattle registeredBattle = BattleRegistry.getBattle(battleId);
        if (registeredBattle == null) {
            return;
        }

        // An unended registered battle is ended first; if that removes it, the method is done.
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

        // Anything still registered is removed from the registry map directly.
        forceRemoveBattleRegistryEntry(battleId, context);
    }

    private static void forceRemoveBattleRegistryEntry(UUID battleId, String context) {
        if (battleId == null || BattleRegistry.getBattle(battleId) == null) {
            return;
        }

        try {
            // Reads BattleRegistry's private battleMap by reflection and removes this id, logging
            // only when an entry was removed.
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
        // Co-op and boss sessions can share a battle id, so the id and arena are released only
        // after the last such session is gone.
        boolean stillActive = activeSessions.values().stream().anyMatch(session -> session.battleId.equals(battleId));
        if (!stillActive) {
            activeBattleIds.remove(battleId);
            releaseArenaReservation(battleId);
        }
    }

    private static void reserveArena(UUID battleId, String arenaId) { // Marks the arena as occupied by the given battle.
        // Blank or null arena ids, used when fighting at the terminal, reserve nothing.
        if (arenaId == null || arenaId.isBlank()) return;
        battleArenaByBattleId.put(battleId, arenaId);
        occupiedArenaIds.add(arenaId);
    }

    private static void releaseArenaReservation(UUID battleId) { // Frees the arena reserved for the given battle.
        // Frees the arena only if this battle id had reserved one.
        String arenaId = battleArenaByBattleId.remove(battleId);
        if (arenaId != null) {
            occupiedArenaIds.remove(arenaId);
        }
    }

    /**
     * Forgets every reservation at once.
     */
    public static void clearArenaReservations() { // Resets all arena reservations.
        battleArenaByBattleId.clear();
        occupiedArenaIds.clear();
    }

    /**
     * Returns true if BattleFormat has a copy overload with more than five parameters; that result
     * decides whether party and opponent levels are set directly.
     */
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

    /**
     * Changes the real party: every non-null Pokémon, fainted or not, is set to the forced level
     * and healed, and its original level is returned by UUID.
     */
    private static Map<UUID, Integer> applyForcedLevelFallback(ServerPlayer player, int forcedLevel) {
        Map<UUID, Integer> originalLevels = new HashMap<>();
        try {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            for (int i = 0; i < party.size(); i++) {
                Pokemon pokemon = party.get(i);
                if (pokemon != null) {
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
        // Empty snapshots are not stored.
        if (snapshot.isEmpty()) return;
        forcedLevelSnapshots.put(battleId, new ForcedLevelSnapshot(snapshot));
    }

    static void capturePhase1Teams(PokemonBattle battle, MinecraftServer server) {
        if (battle == null || server == null) return;

        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof PlayerBattleActor playerActor)) continue;
            BattleTowerSession session = activeSessions.get(playerActor.getUuid());
            // Only boss sessions on two-phase floors get their team preserved.
            if (session == null || !session.bossEncounter || !BossBattleTeams.isTwoPhaseBossFloor(session.floor)) {
                continue;
            }
            capturePhase1TeamForActor(playerActor, server);
        }
    }

    static void capturePhase1TeamForPlayer(PokemonBattle battle, UUID playerId, MinecraftServer server) {
        if (battle == null || playerId == null || server == null) return;

        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof PlayerBattleActor playerActor)) continue;
            if (!playerId.equals(playerActor.getUuid())) continue;
            capturePhase1TeamForActor(playerActor, server);
            // Stops at the first actor matching the player.
            return;
        }
    }

    private static void capturePhase1TeamForActor(PlayerBattleActor playerActor, MinecraftServer server) {
        if (playerActor == null || server == null) {
            return;
        }
        // An empty snapshot leaves any earlier one in place.
        List<BattlePokemon> snapshot = createPhase2TeamSnapshot(playerActor, server);
        if (snapshot.isEmpty()) {
            return;
        }
        BOSS_PHASE2_TEAMS.put(playerActor.getUuid(), snapshot);
        UUID activeUuid = null;
        // The first non-fainted active Pokémon is remembered so phase 2 sends it out first; with
        // none, any old entry is removed.
        for (ActiveBattlePokemon activePokemon : playerActor.getActivePokemon()) {
            if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                continue;
            }
            Pokemon effected = activePokemon.getBattlePokemon().getEffectedPokemon();
            if (effected == null || effected.isFainted()) {
                continue;
            }
            activeUuid = activePokemon.getBattlePokemon().getUuid();
            break;
        }
        if (activeUuid != null) {
            BOSS_PHASE2_ACTIVE_POKEMON.put(playerActor.getUuid(), activeUuid);
        } else {
            BOSS_PHASE2_ACTIVE_POKEMON.remove(playerActor.getUuid());
        }
    }

    public static void recordBossPhaseGimmickUse(UUID battleId, UUID participantId, String gimmickId) {
    }

    private static List<BattlePokemon> createPhase2TeamSnapshot(PlayerBattleActor playerActor, MinecraftServer server) {
        // Active Pokémon come first, then the rest of the team, each UUID once; active B with team
        // A, B, C gives B, A, C.
        LinkedHashMap<UUID, BattlePokemon> ordered = new LinkedHashMap<>();
        for (ActiveBattlePokemon activePokemon : playerActor.getActivePokemon()) {
            if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                continue;
            }
            BattlePokemon battlePokemon = activePokemon.getBattlePokemon();
            ordered.putIfAbsent(battlePokemon.getUuid(), battlePokemon);
        }
        for (BattlePokemon battlePokemon : playerActor.getPokemonList()) {
            if (battlePokemon == null) {
                continue;
            }
            ordered.putIfAbsent(battlePokemon.getUuid(), battlePokemon);
        }

        List<BattlePokemon> snapshot = new ArrayList<>();
        for (BattlePokemon battlePokemon : ordered.values()) {
            // The original falls back to the effected Pokémon when there is none.
            Pokemon originalSource = battlePokemon.getOriginalPokemon() != null
                ? battlePokemon.getOriginalPokemon()
                : battlePokemon.getEffectedPokemon();
            // Both sides are cloned and set inactive; a failed clone drops that Pokémon from the
            // snapshot.
            Pokemon effectedClone = clonePokemonForTransition(battlePokemon.getEffectedPokemon(), server);
            if (effectedClone == null) {
                continue;
            }
            effectedClone.setState(new InactivePokemonState());

            Pokemon originalPokemon = clonePokemonForTransition(originalSource, server);
            if (originalPokemon == null) {
                continue;
            }
            originalPokemon.setState(new InactivePokemonState());

            // The phase-2 entity callback recalls the entity with animation.
            snapshot.add(new BattlePokemon(originalPokemon, effectedClone, entity -> {
                entity.recallWithAnimation();
                return Unit.INSTANCE;
            }));
        }
        return snapshot;
    }

    private static List<BattlePokemon> createRestoredPhase2BattleTeam(List<BattlePokemon> sourceTeam, MinecraftServer server) {
        List<BattlePokemon> restored = new ArrayList<>();
        if (sourceTeam == null || server == null) {
            return restored;
        }
        for (BattlePokemon battlePokemon : sourceTeam) {
            if (battlePokemon == null) {
                continue;
            }
            // Clones the stored copies again, so the stored snapshot objects themselves are not
            // put into the battle.
            Pokemon originalPokemon = clonePokemonForTransition(battlePokemon.getOriginalPokemon(), server);
            Pokemon effectedPokemon = clonePokemonForTransition(battlePokemon.getEffectedPokemon(), server);
            if (originalPokemon == null || effectedPokemon == null) {
                continue;
            }

            // Both copies are healed to full and made inactive; the effected copy is also marked
            // as a battle clone and uncatchable.
            originalPokemon.heal();
            originalPokemon.setCurrentHealth(originalPokemon.getMaxHealth());
            originalPokemon.setState(new InactivePokemonState());

            effectedPokemon.heal();
            effectedPokemon.setCurrentHealth(effectedPokemon.getMaxHealth());
            BattleCloneProperty.INSTANCE.isBattleClone().apply(effectedPokemon);
            UncatchableProperty.INSTANCE.uncatchable().apply(effectedPokemon);
            effectedPokemon.setState(new InactivePokemonState());

            restored.add(new BattlePokemon(originalPokemon, effectedPokemon, entity -> {
                entity.recallWithAnimation();
                return Unit.INSTANCE;
            }));
        }
        return restored;
    }

    private static Pokemon clonePokemonForTransition(Pokemon pokemon, MinecraftServer server) {
        if (pokemon == null || server == null) {
            return null;
        }
        try {
            // First tries Pokémon.clone, then an NBT save and load. Either way the copy's store
            // coordinates and tethering id are cleared.
            Pokemon clone = pokemon.clone(false, server.registryAccess());
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            return clone;
        } catch (Exception cloneError) {
            BattleTower.LOGGER.warn("Failed to clone phase-boss transition Pokemon cleanly: {}", cloneError.getMessage());
        }

        try {
            CompoundTag nbt = pokemon.saveToNBT(server.registryAccess(), new CompoundTag()).copy();
            Pokemon clone = new Pokemon().loadFromNBT(server.registryAccess(), nbt);
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            return clone;
        } catch (Exception copyError) {
            BattleTower.LOGGER.error("Failed to copy phase-boss transition Pokemon fallback", copyError);
            return null;
        }
    }

    private static void restoreForcedLevelsSnapshot(Map<UUID, Map<UUID, Integer>> snapshot, MinecraftServer server) {
        if (snapshot == null || snapshot.isEmpty() || server == null) {
            return;
        }
        for (Map.Entry<UUID, Map<UUID, Integer>> entry : snapshot.entrySet()) {
            // Each player is restored in its own try, so one failure does not stop the others.
            try {
                PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(entry.getKey(), server.registryAccess());
                Map<UUID, Integer> levels = entry.getValue();
                for (Map.Entry<UUID, Integer> levelEntry : levels.entrySet()) {
                    Pokemon pokemon = party.get(levelEntry.getKey());
                    if (pokemon != null) {
                        // Each Pokémon still in the party gets its old level back and is healed.
                        pokemon.setLevel(levelEntry.getValue());
                        pokemon.heal();
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("Failed to restore forced levels for player {}", entry.getKey(), e);
            }
        }
    }

    public static void restoreForcedLevels(UUID battleId, MinecraftServer server) {
        ForcedLevelSnapshot snapshot = forcedLevelSnapshots.get(battleId);
        if (snapshot == null) {
            return;
        }

        // The snapshot is removed in finally even if restoring throws, so it is never applied
        // twice.
        try {
            restoreForcedLevelsSnapshot(snapshot.originalLevelsByPlayer, server);
        } finally {
            forcedLevelSnapshots.remove(battleId);
        }
    }

    /**
     * Copies BattleFormat with new adjustLevel using reflection to handle API inconsistencies.
     */
    private static com.cobblemon.mod.common.battles.BattleFormat copyBattleFormatWithLevel(
            com.cobblemon.mod.common.battles.BattleFormat format, int adjustLevel) {
        try {
            // Use reflection to find and call the copy() method
            Class<?> formatClass = format.getClass();
            // Looks for copy(String, BattleType, Set, int, int, ...) and passes the format's own
            // values with the new level.
            java.lang.reflect.Method copyMethod = null;

            // Find a copy method with the adjustLevel parameter
            for (java.lang.reflect.Method method : formatClass.getMethods()) {
                if (method.getName().equals("copy")) {
                    Class<?>[] params = method.getParameterTypes();
                    // Look for copy(String, BattleType, Set, int, int)
                    if (params.length >= 5 &&
                        params[0] == String.class &&
                        params[1].getSimpleName().equals("BattleType") &&
                        params[2] == java.util.Set.class &&
                        params[3] == int.class &&
                        params[4] == int.class) {
                        copyMethod = method;
                        break;
                    }
                }
            }

            // If we found a compatible signature, use it
            if (copyMethod != null) {
                Class<?>[] params = copyMethod.getParameterTypes();
                Object[] args = new Object[params.length];
                args[0] = format.getMod();           // modId
                args[1] = format.getBattleType();    // battleType
                args[2] = format.getRuleSet();       // ruleSet
                args[3] = format.getGen();           // gen
                args[4] = adjustLevel;               // adjustLevel

                // Fill remaining parameters with defaults (only if the method has those)
                for (int i = 5; i < params.length; i++) {
                    // Extra parameters get false, 0 or null by type.
                    if (params[i] == boolean.class) {
                        args[i] = java.lang.Boolean.valueOf(false);
                    } else if (params[i] == int.class) {
                        args[i] = java.lang.Integer.valueOf(0);
                    } else {
                        args[i] = null;
                    }
                }

                com.cobblemon.mod.common.battles.BattleFormat copied =
                    (com.cobblemon.mod.common.battles.BattleFormat) copyMethod.invoke(format, args);

                // Also try to set adjustLevel via property
                try {
                    // Also calls setAdjustLevel on the copy when it exists.
                    java.lang.reflect.Method setAdjustLevel = copied.getClass().getMethod("setAdjustLevel", int.class);
                    setAdjustLevel.invoke(copied, adjustLevel);
                } catch (Exception e) {
                    // Already passed to copy()
                }

                return copied;
            }

            // Without a matching copy method, setAdjustLevel is called on the format passed in,
            // changing that object itself.
            BattleTower.LOGGER.warn("Battle Tower: No compatible copy() method found");

            // Try to set adjustLevel via setter
            try {
                java.lang.reflect.Method setAdjustLevel = formatClass.getMethod("setAdjustLevel", int.class);
                setAdjustLevel.invoke(format, adjustLevel);
                return format;
            } catch (Exception e) {
                // No setter available
            }

            // With neither a copy method nor a setter the format is returned without any level
            // adjustment.
            return format;

        } catch (Exception e) {
            BattleTower.LOGGER.error("Battle Tower: Failed to copy BattleFormat with reflection", e);
            BattleTower.LOGGER.warn("Battle Tower: Falling back to original format without level adjustment");
            return format;
        }
    }

    public static void broadcastActivePlayersToAll(MinecraftServer server) {
        if (server == null)
            return;

        try {
            // Sends the active-player list to every online player; an error stops the broadcast
            // and is logged.
            for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
                NetworkHelper.sendActivePlayersToClient(onlinePlayer);
            }
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to broadcast active players: {}", e.getMessage());
        }
    }

    /**
     * Closes a battle for a phase change without Cobblemon's normal end: marks it ended, clears
     * each actor's pending state, detaches entities and removes it from the registry.
     */
    static void closeBattleForPhaseTransition(PokemonBattle battle) {
        if (battle == null) {
            return;
        }

        battle.setEnded(true);
        // Every actor loses its pending request, responses and expected pass actions.
        for (BattleActor actor : battle.getActors()) {
            actor.setMustChoose(false);
            actor.setRequest(null);
            actor.getResponses().clear();
            actor.getExpectingPassActions().clear();
            for (ActiveBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                    continue;
                }
                BattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                PokemonEntity entity = battlePokemon.getEffectedPokemon().getEntity();
                if (entity == null) {
                    continue;
                }
                // Entities are detached from the battle; only player-side ones are recalled, so
                // the boss entity stays in the world.
                entity.setBattleId(null);
                if (actor instanceof PlayerBattleActor) {
                    battlePokemon.getEffectedPokemon().tryRecallWithAnimation();
                }
            }
        }
        // Finally removes the battle from BattleRegistry.
        BattleRegistry.closeBattle(battle);
    }
}
