/*
 * Keeps one boss encounter whose HP pool is shared by several Pokémon battles, and links it to the
 * boss entity, the battles and the no-drop markers. Each battle is registered through addBattle.
 * Showdown HP changes are turned into pool damage by computeAndTrackDamage or computeFaintedDamage
 * and then applied by syncHealth, which sends the new health to every battle. The encounter ends
 * through endBoss, abortStartup or one of the force-cleanup paths. Each of these sets the finished
 * flag, closes the battles and removes the instance from the static registries. The static
 * registries are shared by all instances and are swept periodically by tickWatchdog and
 * cleanupOrphanedInstances.
 */
package battle.tower.battle;

import battle.tower.BattleTower;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.PlatformType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared HP pool for a boss encounter fought in parallel battles, one per player.
 * Damage reported from any battle via syncHealth() is subtracted from the shared
 * pool and the new health is broadcast to all active battles.
 */
public class BossInstance {
    /**
     * Delay between the end of an encounter and the delayed release of its no-drop markers and
     * boss battle ids, and the removal of the boss entity when that is requested; see
     * scheduleNoDropCleanup.
     */
    private static final long NO_DROP_CLEAR_DELAY_MS = 10_000L;
    /**
     * tickWatchdog runs the per-instance checks at most once per this interval, however often it
     * is called.
     */
    private static final long WATCHDOG_SWEEP_INTERVAL_MS = 2_000L;
    // Safety net only: ends encounters that have had no battles for this long.
    private static final long WATCHDOG_BATTLELESS_TIMEOUT_MS = 15_000L;
    // Safety net: end boss encounters that remain stuck for too long.
    private static final long WATCHDOG_STALE_INSTANCE_TIMEOUT_MS = 30 * 60_000L;
    /**
     * Time of the last watchdog sweep. Because it starts at 0, the first tick always sweeps.
     */
    private static volatile long lastWatchdogSweepAt = 0L;

    /**
     * Unfinished instances keyed by instanceId. endBoss, abortStartup and both force-cleanup paths
     * remove the entry, so getAll and the sweeps only see live encounters.
     */
    private static final Map<UUID, BossInstance> ACTIVE_INSTANCES = new ConcurrentHashMap<>();
    /**
     * Battle id to owning instance, used by getForBattle. An entry is dropped as soon as its
     * battle ends or its encounter closes.
     */
    private static final Map<UUID, BossInstance> BATTLE_TO_INSTANCE = new ConcurrentHashMap<>();
    /**
     * Boss entity UUIDs reported by isActiveBossEntity. After a player win the id stays here until
     * the delayed cleanup runs. In a preserved phase transition it stays until
     * discardBossEntityForPhaseTransition removes it.
     */
    private static final java.util.Set<UUID> ACTIVE_BOSS_ENTITY_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Battle ids reported by isBossBattle. endBoss and onPlayerBattleEnd leave ids here, so a
     * battle is still recognised as a boss battle until the delayed cleanup or cleanupBattle
     * removes it.
     */
    private static final java.util.Set<UUID> BOSS_BATTLE_IDS = ConcurrentHashMap.newKeySet();

    private final UUID instanceId;
    private final int floor;
    private final String bossName;
    private final long createdAtMs;
    /**
     * The pool is in the same units as baseEntityHp. currentHealth only changes in syncHealth,
     * where it is clamped at 0.
     */
    private float maxHealth;
    private float currentHealth;
    /**
     * Updated by most entry points. The watchdog compares it to the current time to end encounters
     * that have no battles left.
     */
    private volatile long lastActivityMs;

    // Scale for converting showdown HP fractions into shared-pool damage:
    // dmg = (showdownHp_drop / showdownMax) * baseEntityHp
    private final float baseEntityHp;

    /**
     * Its size is the number of player losses needed for the boss to win.
     */
    private final List<ServerPlayer> players;
    /**
     * May be null, and every use checks for that first.
     */
    private final PokemonEntity bossEntity;

    // No-drop marker IDs registered with BattleTower to suppress drops.
    private final java.util.Set<UUID> noDropIds = ConcurrentHashMap.newKeySet();

    /**
     * Live battles keyed by battle id. This map is emptied whenever the encounter finishes.
     */
    private final Map<UUID, PokemonBattle> battles = new ConcurrentHashMap<>();
    /**
     * The battle id last written onto the boss entity, cached so setBattleId is only called when
     * the id changes.
     */
    private UUID visualBattleId;

    // Per-battle showdown HP tracking
    private final Map<UUID, Float> battleShowdownHp = new ConcurrentHashMap<>();
    // Per-battle showdown max — updated on each damage computation
    private final Map<UUID, Float> battleShowdownMaxHp = new ConcurrentHashMap<>();
    /**
     * Battles that already received the startup injection, which makes applyStartupBattleState run
     * at most once per battle.
     */
    private final java.util.Set<UUID> startupStateAppliedBattleIds = ConcurrentHashMap.newKeySet();

    /**
     * A set, so repeated loss reports from the same player count once toward the boss win.
     */
    private final java.util.Set<UUID> defeatedPlayerIds = ConcurrentHashMap.newKeySet();
    /**
     * Set by whichever end path runs first. Every public end path checks it first, so the outcome
     * is decided only once.
     */
    private volatile boolean finished = false;
    /**
     * Called only by endBoss, with playersWon. abortStartup and the force-cleanup paths end the
     * encounter without calling it.
     */
    private Consumer<Boolean> onEnd;

    public BossInstance(int floor, String bossName, float maxHealth, float baseEntityHp,
                        List<ServerPlayer> players, PokemonEntity bossEntity) {
        // One timestamp is used for both fields, so the lifetime and activity clocks start
        // together.
        long now = System.currentTimeMillis();
        this.instanceId   = UUID.randomUUID();
        this.floor        = floor;
        this.bossName     = bossName;
        this.createdAtMs  = now;
        this.lastActivityMs = now;
        this.maxHealth    = maxHealth;
        this.baseEntityHp = baseEntityHp;
        this.currentHealth = maxHealth;
        // The list is copied, so later changes to the caller's list cannot change the loss
        // threshold.
        this.players      = new ArrayList<>(players);
        this.bossEntity   = bossEntity;
        // A boss entity that is already removed is neither registered nor marked, and is not made
        // invulnerable.
        if (this.bossEntity != null && !this.bossEntity.isRemoved()) {
            ACTIVE_BOSS_ENTITY_IDS.add(this.bossEntity.getUUID());
            markNoDropId(this.bossEntity.getUUID());
            if (this.bossEntity.getPokemon() != null) {
                markNoDropId(this.bossEntity.getPokemon().getUuid());
            }
            // Boss entity takes no real damage — damage is applied via health packets.
            this.bossEntity.setInvulnerable(true);
            // With no AI and persistence required, the entity stays in place and is not despawned
            // while the encounter runs.
            this.bossEntity.setNoAi(true);
            this.bossEntity.setPersistenceRequired();
        }
        // Registration happens last, which makes the instance visible to getAll, tickWatchdog and
        // the cleanup sweeps.
        ACTIVE_INSTANCES.put(instanceId, this);
    }

    /**
     * A single callback slot: a later call replaces the earlier callback.
     */
    public void setOnEnd(Consumer<Boolean> callback) { this.onEnd = callback; }

    // Called after each PokemonBattle is created for this encounter.
    public void addBattle(UUID battleId, PokemonBattle battle) {
        // Resets the battleless timer used by runWatchdogCheck.
        touchActivity();
        BATTLE_TO_INSTANCE.put(battleId, this);
        battles.put(battleId, battle);
        BOSS_BATTLE_IDS.add(battleId);
        // For the first battle this points the boss entity at that battle. Later battles only
        // change the link if the map's first key changes.
        syncVisualBossBattleLink();
        // Mark every Pokémon in the battle, and its entity, as no-drop.
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon bp : actor.getPokemonList()) {
                Pokemon p = bp.getEffectedPokemon();
                // Battle Pokémon without an effected Pokémon are skipped, so neither it nor an
                // entity is marked.
                if (p == null) continue;
                markNoDropId(p.getUuid());
                com.cobblemon.mod.common.entity.pokemon.PokemonEntity peEntity = p.getEntity();
                if (peEntity != null) markNoDropId(peEntity.getUUID());
            }
        }
    }

    // Computes damage dealt to the current boss Pokémon as a fraction of showdownMax,
    // applies it as a fraction of baseEntityHp, and records the new showdown HP.
    // Returns the damage dealt (0 if no change).
    public synchronized float computeAndTrackDamage(UUID battleId, float newShowdownHp, float showdownMax) {
        // A zero or negative max returns 0 without recording anything, which avoids dividing by
        // zero.
        if (showdownMax <= 0) return 0f;
        battleShowdownMaxHp.put(battleId, showdownMax); // keep max in sync
        // With no earlier record the diff starts from full HP, so the first report of 150 out of a
        // max of 200 counts as a 50 HP drop.
        float prevShowdownHp = battleShowdownHp.getOrDefault(battleId, showdownMax);
        // Fraction of the current phase's Pokemon HP that was dealt.
        // Clamped to 0+ so HP gains never count as negative damage.
        float damageFraction = Math.max(0f, prevShowdownHp - newShowdownHp) / showdownMax;
        // Example: previous 200, new 150, max 200 and baseEntityHp 400 give a fraction of 0.25 and
        // 100 pool damage. A rise from 200 to 220 gives 0.
        float damageTaken = damageFraction * baseEntityHp;
        // Stored even when HP rose, so the next drop is measured from the higher value.
        battleShowdownHp.put(battleId, newShowdownHp);
        return damageTaken;
    }

    // Called when a boss faints mid-battle. Returns the damage equivalent of whatever
    // HP was remaining, and resets the tracked showdown HP to 0.
    public synchronized float computeFaintedDamage(UUID battleId) {
        // With no recorded max this falls back to baseEntityHp, and the previous HP then defaults
        // to that max, so the result is a full baseEntityHp of damage.
        float showdownMax = battleShowdownMaxHp.getOrDefault(battleId, baseEntityHp);
        float prevShowdownHp = battleShowdownHp.getOrDefault(battleId, showdownMax);
        // Example: previous 50, max 200 and base 400 give 0.25 and so 100 damage. The divisor is
        // at least 1.
        float damageFraction = Math.max(0f, prevShowdownHp) / Math.max(1f, showdownMax);
        float damageTaken = damageFraction * baseEntityHp;
        // With 0 stored, later computeAndTrackDamage calls yield 0 until resetBattleShowdownHp
        // sets a new baseline.
        battleShowdownHp.put(battleId, 0f);
        return damageTaken;
    }

    // Subtracts damage from the shared pool and broadcasts the new health to all battles.
    public synchronized void syncHealth(PokemonBattle sourceBattle, float damage) {
        // Activity is touched before the finished check, so late reports still count as activity.
        touchActivity();
        if (finished) return;
        // Puts back the invulnerability set in the constructor if it is no longer set, so the
        // entity itself never loses health from the fight.
        if (bossEntity != null && !bossEntity.isRemoved() && !bossEntity.isInvulnerable()) {
            bossEntity.setInvulnerable(true);
        }
        // Example: 30 health and 100 damage leave 0, not -70.
        currentHealth = Math.max(0f, currentHealth - damage);
        // Always push the current health, even when damage is 0.
        for (PokemonBattle battle : battles.values()) {
            // Every registered battle gets the packet, the source battle included, so all views
            // show the same pool.
            sendHealthPacket(battle);
        }
        if (currentHealth <= 0f) {
            // sourceBattle has to be non-null when this call empties the pool, because its id is
            // read here.
            endBoss(true, sourceBattle.getBattleId());
        }
    }

    private void sendHealthPacket(PokemonBattle battle) {
        try {
            // Side 2 is read as the boss side. The first active Pokémon's PNX picks the slot whose
            // health bar changes.
            List<ActiveBattlePokemon> activePokemon = battle.getSide2().getActivePokemon();
            if (activePokemon.isEmpty()) {
                BattleTower.LOGGER.warn("[BossInstance] sendHealthPacket: no active pokemon on side2 for battleId={}",
                    battle.getBattleId());
                return;
            }
            String pnx = activePokemon.getFirst().getPNX();
            BattleActor actor = battle.getActorAndActiveSlotFromPNX(pnx).getFirst();
            // Example: 300 of 1200 gives 0.25. A non-positive maxHealth sends 0 instead of
            // dividing.
            float ratio = maxHealth > 0 ? (currentHealth / maxHealth) : 0f;
            // The absolute health and the ratio go in as the two sided variants of one update, and
            // sendSidedUpdate decides which viewers receive which.
            battle.sendSidedUpdate(actor,
                new BattleHealthChangePacket(pnx, currentHealth, null),
                new BattleHealthChangePacket(pnx, ratio, null),
                false);
        } catch (Exception e) {
            // Errors are logged and swallowed, so one failing battle does not stop the broadcast
            // loop in syncHealth.
            BattleTower.LOGGER.error("Error sending boss health packet to battle", e);
        }
    }

    public void resendBattleHealthPacket(PokemonBattle battle) {
        if (battle == null) return;
        sendHealthPacket(battle);
    }

    public void applyStartupBattleState(PokemonBattle battle) {
        if (battle == null || battle.getBattleId() == null) return;
        UUID battleId = battle.getBattleId();
        // add returns false for a battle already handled, so repeat calls return here with no
        // effect.
        if (!startupStateAppliedBattleIds.add(battleId)) return;
        touchActivity();

        try {
            // Keep startup status injection side-specific and optional: the eval swallows
            // its own errors so a missing slot does not block battle initialization.
            battle.writeShowdownAction(new String[] {
                ">eval try { battle.sides[1].pokemon[0].addVolatile('bossbattle'); } catch(e) {}"
            });
        } catch (Exception e) {
            // Removing the id after a failure lets a later call try the injection again.
            startupStateAppliedBattleIds.remove(battleId);
            BattleTower.LOGGER.warn("[BossStartup] Failed to apply startup bossbattle state for battle {}: {}",
                battleId, e.getMessage());
            return;
        }

        // Keep UI and internal status in sync after startup injection.
        sendHealthPacket(battle);
    }

    /**
     * Not synchronized. It may run alongside syncHealth and relies on the concurrent maps and on
     * endBoss, which holds the instance's lock, to end the encounter only once.
     */
    public void onPlayerBattleEnd(UUID battleId, UUID playerUUID, boolean playerWon) {
        touchActivity();
        // Read before the removal below, because capturing the phase-1 team needs the battle
        // object.
        PokemonBattle endedBattle = battles.get(battleId);
        // The team is captured only when the player lost while the pool still has HP on a
        // two-phase floor.
        if (!playerWon && endedBattle != null && currentHealth > 0f
                && BossBattleTeams.isTwoPhaseBossFloor(floor)) {
            BattleTowerManager.capturePhase1TeamForPlayer(endedBattle, playerUUID, resolveServer());
        }

        // The per-battle state is dropped even after the encounter has finished. BOSS_BATTLE_IDS
        // is left for the delayed cleanup.
        battles.remove(battleId);
        BATTLE_TO_INSTANCE.remove(battleId);
        battleShowdownHp.remove(battleId);
        battleShowdownMaxHp.remove(battleId);
        startupStateAppliedBattleIds.remove(battleId);
        syncVisualBossBattleLink();

        // Once the encounter is finished, only the bookkeeping above runs: no message and no
        // second end.
        if (finished) return;

        if (!playerWon) {
            defeatedPlayerIds.add(playerUUID);
            // Example with two players: the first loss while health is above 0 sends this message.
            // The second loss sends none and ends the encounter as a boss win.
            if (defeatedPlayerIds.size() < players.size() && currentHealth > 0f) {
                // Tell the defeated player to wait for their partner.
                for (ServerPlayer p : players) {
                    if (p != null && !p.isRemoved() && p.getUUID().equals(playerUUID)) {
                        p.sendSystemMessage(Component.literal("You're knocked out. Waiting for your partner to finish the boss...")
                            .withStyle(ChatFormatting.YELLOW));
                        break;
                    }
                }
            }
        }

        // All players defeated → boss wins.
        if (defeatedPlayerIds.size() >= players.size()) {
            // Several threads may arrive here, but endBoss holds the lock and checks finished, so
            // only the first call ends the encounter.
            endBoss(false, null);
        } else if (battles.isEmpty() && currentHealth <= 0f) {
            // All active battles ended with boss already at 0
            endBoss(true, null);
        }
    }

    /**
     * Tears down without endBoss, so there is no onEnd call, no chat message, no phase handling
     * and no end verification. Markers and boss battle ids are released at once instead of after a
     * delay.
     */
    public synchronized void abortStartup() {
        if (finished) return;
        finished = true;
        // Snapshot taken before the maps are cleared, so lingering entities can still be matched
        // to these battle ids.
        java.util.Set<UUID> endingBattleIds = new HashSet<>(battles.keySet());

        ACTIVE_INSTANCES.remove(instanceId);
        for (Map.Entry<UUID, PokemonBattle> entry : battles.entrySet()) {
            UUID battleId = entry.getKey();
            PokemonBattle battle = entry.getValue();
            startupStateAppliedBattleIds.remove(battleId);
            try {
                stopBattleSafely(battle, "boss startup abort");
            } catch (Exception e) {
                BattleTower.LOGGER.error("[BossInstance] Error ending startup-aborted battle {}", battleId, e);
            }
            BATTLE_TO_INSTANCE.remove(battleId);
            BOSS_BATTLE_IDS.remove(battleId);
        }
        battles.clear();
        battleShowdownHp.clear();
        battleShowdownMaxHp.clear();
        startupStateAppliedBattleIds.clear();
        syncVisualBossBattleLink();
        discardBattlePokemonEntities(resolveServer(), endingBattleIds);
        if (bossEntity != null && !bossEntity.isRemoved()) {
            ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
            bossEntity.discard();
        }
        // Releases every no-drop marker immediately, unlike the delayed release in endBoss.
        clearNoDropIds();
    }

    public synchronized void forfeitOnDisconnect(UUID disconnectedPlayerId) {
        touchActivity();
        if (finished) return;
        BattleTower.LOGGER.info("[BossInstance] Forfeiting instance {} due to disconnect of player {}",
            instanceId, disconnectedPlayerId);

        // Only the remaining participants are told; the disconnected player is skipped.
        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            if (player.getUUID().equals(disconnectedPlayerId)) continue;
            player.sendSystemMessage(Component.literal("Your partner disconnected. Boss run forfeited.")
                .withStyle(ChatFormatting.RED));
        }

        endBoss(false, null);
    }

    /**
     * Both players get a message suited to their role, then the encounter ends as a boss win.
     */
    public synchronized void forfeitByPlayer(UUID forfeitingPlayerId) {
        touchActivity();
        if (finished) return;
        BattleTower.LOGGER.info("[BossInstance] Forfeiting instance {} due to player forfeit {}",
            instanceId, forfeitingPlayerId);

        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            if (player.getUUID().equals(forfeitingPlayerId)) {
                player.sendSystemMessage(Component.literal("You forfeited the boss run.")
                    .withStyle(ChatFormatting.RED));
            } else {
                player.sendSystemMessage(Component.literal("Your partner forfeited. Boss run forfeited.")
                    .withStyle(ChatFormatting.RED));
            }
        }

        endBoss(false, null);
    }

    public static void cleanupOrphanedInstances(MinecraftServer server) {
        if (server == null) return;
        // Iterates over a copy, because each cleanup removes its instance from ACTIVE_INSTANCES.
        for (BossInstance instance : new ArrayList<>(ACTIVE_INSTANCES.values())) {
            instance.cleanupIfNoOnlineParticipants(server);
        }
    }

    public static void cleanupAllInstancesOnServerStop(MinecraftServer server) {
        // Runs for every registered instance. The static sets are then cleared, which also drops
        // ids kept for encounters awaiting delayed cleanup. Those delayed tasks can still run
        // later.
        for (BossInstance instance : new ArrayList<>(ACTIVE_INSTANCES.values())) {
            instance.forceCleanupOnServerStop(server);
        }
        ACTIVE_INSTANCES.clear();
        BATTLE_TO_INSTANCE.clear();
        BOSS_BATTLE_IDS.clear();
        ACTIVE_BOSS_ENTITY_IDS.clear();
    }

    /**
     * Ends only when no participant is online. It then uses the no-callback teardown in
     * forceCleanupNoParticipants.
     */
    private synchronized void cleanupIfNoOnlineParticipants(MinecraftServer server) {
        if (finished) return;
        if (hasOnlineParticipant(server)) return;

        BattleTower.LOGGER.info("[BossInstance] Cleaning up orphaned boss instance {} because all participants disconnected", instanceId);
        forceCleanupNoParticipants();
    }

    private boolean hasOnlineParticipant(MinecraftServer server) {
        for (ServerPlayer participant : this.players) {
            if (participant == null) continue;
            UUID participantId = participant.getUUID();
            // Looks the player up by UUID in the server's current player list, so a participant
            // who is online under a newer player object still counts.
            ServerPlayer online = server.getPlayerList().getPlayer(participantId);
            if (online != null) return true;
        }
        return false;
    }

    /**
     * Called only from synchronized methods, so it runs under the instance lock. It sets finished
     * without checking it, so callers check first.
     */
    private void forceCleanupNoParticipants() {
        finished = true;
        java.util.Set<UUID> endingBattleIds = new HashSet<>(battles.keySet());
        ACTIVE_INSTANCES.remove(instanceId);
        for (Map.Entry<UUID, PokemonBattle> entry : battles.entrySet()) {
            UUID battleId = entry.getKey();
            PokemonBattle battle = entry.getValue();
            startupStateAppliedBattleIds.remove(battleId);
            try {
                stopBattleSafely(battle, "boss orphan cleanup");
            } catch (Exception e) {
                BattleTower.LOGGER.warn("[BossInstance] Failed to stop orphaned boss battle {} cleanly", battleId, e);
            }
            BATTLE_TO_INSTANCE.remove(battleId);
            BOSS_BATTLE_IDS.remove(battleId);
        }
        battles.clear();
        battleShowdownHp.clear();
        battleShowdownMaxHp.clear();
        startupStateAppliedBattleIds.clear();
        syncVisualBossBattleLink();
        discardBattlePokemonEntities(resolveServer(), endingBattleIds);
        if (bossEntity != null && !bossEntity.isRemoved()) {
            ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
            bossEntity.discard();
        }
        clearNoDropIds();
    }

    /**
     * Unlike the other paths it does not check finished. It also drops the boss entity id even
     * when the entity is already removed.
     */
    private synchronized void forceCleanupOnServerStop(MinecraftServer server) {
        java.util.Set<UUID> endingBattleIds = new HashSet<>(battles.keySet());
        finished = true;
        ACTIVE_INSTANCES.remove(instanceId);
        for (Map.Entry<UUID, PokemonBattle> entry : battles.entrySet()) {
            UUID battleId = entry.getKey();
            PokemonBattle battle = entry.getValue();
            startupStateAppliedBattleIds.remove(battleId);
            try {
                stopBattleSafely(battle, "boss server stop cleanup");
            } catch (Exception e) {
                BattleTower.LOGGER.warn("[BossInstance] Failed to stop boss battle {} during server stop cleanup", battleId, e);
            }
            BATTLE_TO_INSTANCE.remove(battleId);
            BOSS_BATTLE_IDS.remove(battleId);
        }
        battles.clear();
        battleShowdownHp.clear();
        battleShowdownMaxHp.clear();
        startupStateAppliedBattleIds.clear();
        // Cleared directly instead of through syncVisualBossBattleLink, so no battle id is written
        // back onto the entity.
        visualBattleId = null;
        // The server passed in is preferred, because player lookups may fail during shutdown.
        discardBattlePokemonEntities(server != null ? server : resolveServer(), endingBattleIds);
        if (bossEntity != null) {
            ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
            if (!bossEntity.isRemoved()) {
                bossEntity.discard();
            }
        }
        clearNoDropIds();
    }

    /**
     * Synchronized, so a loss reported from onPlayerBattleEnd and syncHealth emptying the pool on
     * another thread cannot both end the encounter.
     */
    private synchronized void endBoss(boolean playersWon, UUID sourceBattleId) {
        touchActivity();
        if (finished) return;
        finished = true;
        java.util.Set<UUID> endingBattleIds = new HashSet<>(battles.keySet());
        // Read before any entity changes, because the phase-2 decision depends on the boss
        // Pokémon.
        Pokemon phaseBossPokemon = bossEntity != null ? bossEntity.getPokemon() : null;
        // A transition can only follow a player win. A preserved entity can only come with a
        // transition.
        boolean transitioningToPhase2 = playersWon
                && BossBattleTeams.shouldTransitionToPhase2(floor, phaseBossPokemon);
        boolean preserveVisualEntityForTransition = transitioningToPhase2
                && BossBattleTeams.preservesEntityDuringPhaseTransition(floor);

        if (transitioningToPhase2) {
            // Players are marked as pending phase 2 before their battles are closed.
            BattleTowerManager.markPhase2Pending(players);
        }
        // Party markers are added before scheduleNoDropCleanup copies noDropIds, so they are
        // released with the rest after the delay.
        markParticipantPartyNoDrops();

        // Resets platform, beam, phasing target and gravity so the kept entity stands normally
        // between phases. A failure is logged and ignored.
        if (preserveVisualEntityForTransition && bossEntity != null && !bossEntity.isRemoved()) {
            try {
                bossEntity.setPlatform(PlatformType.NONE);
                bossEntity.setBeamMode(0);
                bossEntity.setPhasingTargetId(-1);
                bossEntity.setNoGravity(false);
            } catch (Exception e) {
                BattleTower.LOGGER.warn("[BossInstance] Failed to prepare preserved phase-transition entity: {}", e.getMessage());
            }
        }

        // Removed before closing battles, so sweeps no longer find this instance while the loop
        // runs.
        ACTIVE_INSTANCES.remove(instanceId);
        // Close all remaining active battles.
        for (Map.Entry<UUID, PokemonBattle> entry : battles.entrySet()) {
            UUID battleId = entry.getKey();
            PokemonBattle battle = entry.getValue();
            BATTLE_TO_INSTANCE.remove(battleId);
            BattleTowerManager.clearBossStartupRepairTracking(battleId);
            startupStateAppliedBattleIds.remove(battleId);
            if (transitioningToPhase2) {
                // Phase-1 teams are captured from each battle before it is closed for the
                // transition.
                BattleTowerManager.capturePhase1Teams(battle, resolveServer());
            }
            try {
                if (transitioningToPhase2) {
                    BattleTowerManager.closeBattleForPhaseTransition(battle);
                } else {
                    stopBattleSafely(battle, playersWon ? "boss victory cleanup" : "boss defeat cleanup");
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("[BossInstance] Error ending battle {}", battleId, e);
            }
        }
        battles.clear();
        battleShowdownHp.clear();
        battleShowdownMaxHp.clear();
        startupStateAppliedBattleIds.clear();
        syncVisualBossBattleLink();
        // Battle-linked and no-drop-marked Pokémon entities are removed. Because of the marking
        // above, this includes participants' party entities. The boss entity is skipped.
        discardBattlePokemonEntities(resolveServer(), endingBattleIds);

        // What happens to the entity: it is kept and locked again for a preserved transition,
        // plays its faint animation on a player win, and is discarded at once on a loss.
        if (preserveVisualEntityForTransition) {
            if (bossEntity != null && !bossEntity.isRemoved()) {
                bossEntity.setInvulnerable(true);
                bossEntity.setNoAi(true);
                bossEntity.setPersistenceRequired();
            }
        } else if (playersWon) {
            playBossFaintAnimation();
        } else if (bossEntity != null && !bossEntity.isRemoved()) {
            ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
            bossEntity.discard();
        } else if (bossEntity != null) {
            ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
        }

        // The boss entity is discarded by the delayed cleanup only when it was not preserved. A
        // preserved entity needs discardBossEntityForPhaseTransition.
        scheduleNoDropCleanup(resolveServer(), endingBattleIds, !preserveVisualEntityForTransition);
        // Suppress victory/loss chat during a phase transition.
        if (!transitioningToPhase2) {
            Component msg = playersWon
                ? Component.literal("The " + bossName + " has been defeated! Great work!")
                    .withStyle(ChatFormatting.GOLD)
                : Component.literal("The boss was too powerful... better luck next time.")
                    .withStyle(ChatFormatting.RED);
            for (ServerPlayer player : players) {
                if (player != null && !player.isRemoved()) {
                    player.sendSystemMessage(msg);
                }
            }
        }

        BattleTower.LOGGER.info("Boss instance {} ended. Players won: {}", instanceId, playersWon);
        // Runs inside the lock, after all teardown. Exceptions from the callback are logged and do
        // not stop the rest.
        if (onEnd != null) {
            try { onEnd.accept(playersWon); } catch (Exception e) { BattleTower.LOGGER.error("Error in BossInstance onEnd callback", e); }
        }

        // Verification is scheduled only for a final win or loss, not for a phase change.
        if (!transitioningToPhase2) {
            BattleTowerManager.scheduleBossBattleEndVerification(
                resolveServer(),
                players,
                endingBattleIds,
                playersWon ? "boss victory cleanup" : "boss defeat cleanup");
        }
    }

    private void stopBattleSafely(PokemonBattle battle, String context) {
        BattleTowerManager.stopPokemonBattleSafely(battle, context);
    }

    private void playBossFaintAnimation() {
        if (bossEntity == null || bossEntity.isRemoved()) return;
        try {
            // Invulnerability is lifted first so the lethal hit can land and play the death
            // animation.
            bossEntity.setInvulnerable(false);
            bossEntity.hurt(bossEntity.level().damageSources().genericKill(), Float.MAX_VALUE);
            if (!bossEntity.isDeadOrDying()) {
                // Force death if the hurt call didn't kill the entity.
                bossEntity.kill();
            }
        } catch (Exception e) {
            // If the animation fails, the entity is removed outright and its id is dropped at
            // once.
            BattleTower.LOGGER.warn("[BossInstance] Failed to play boss faint animation, discarding entity", e);
            ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
            bossEntity.discard();
        }
    }

    private void scheduleNoDropCleanup(
        MinecraftServer server,
        java.util.Set<UUID> battleIdsToClear,
        boolean discardBossEntity
    ) {
        // Copied and cleared now, so a later clearNoDropIds on this instance cannot release these
        // ids before the delay.
        java.util.Set<UUID> idsToClear = new HashSet<>(noDropIds);
        noDropIds.clear();
        java.util.Set<UUID> battlesToClear = battleIdsToClear == null
            ? java.util.Collections.emptySet()
            : new HashSet<>(battleIdsToClear);
        // The delayed executor runs on a background pool. The cleanup is handed to the server
        // thread when there is one and runs directly otherwise.
        java.util.concurrent.CompletableFuture.delayedExecutor(NO_DROP_CLEAR_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
            Runnable cleanup = () -> {
                if (discardBossEntity && bossEntity != null) {
                    ACTIVE_BOSS_ENTITY_IDS.remove(bossEntity.getUUID());
                    if (!bossEntity.isRemoved()) {
                        bossEntity.discard();
                    }
                }
                for (UUID id : idsToClear) {
                    BattleTower.unmarkPokemonNoDrops(id);
                }
                for (UUID battleId : battlesToClear) {
                    BOSS_BATTLE_IDS.remove(battleId);
                }
            };
            if (server != null) {
                server.execute(cleanup);
            } else {
                cleanup.run();
            }
        });
    }

    // Mark every participant's party Pokémon (and their entities) as no-drop
    // at encounter end.
    private void markParticipantPartyNoDrops() {
        // Removed players are skipped, and a failure for one player does not stop marking the
        // others.
        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            try {
                PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
                for (int i = 0; i < party.size(); i++) {
                    Pokemon p = party.get(i);
                    if (p == null) continue;
                    markNoDropId(p.getUuid());
                    PokemonEntity entity = p.getEntity();
                    if (entity != null) markNoDropId(entity.getUUID());
                }
            } catch (Exception e) {
                BattleTower.LOGGER.warn("[BossInstance] Failed to mark participant party no-drop for {}: {}",
                    player.getUUID(), e.getMessage());
            }
        }
    }

    /**
     * Tries players first, then the boss entity's level. It returns null when neither gives a
     * server, and then entity discard and delayed cleanup run without one.
     */
    private MinecraftServer resolveServer() {
        for (ServerPlayer player : this.players) {
            if (player != null && player.getServer() != null) {
                return player.getServer();
            }
        }
        if (this.bossEntity != null && this.bossEntity.level() != null) {
            return this.bossEntity.level().getServer();
        }
        return null;
    }

    private void touchActivity() {
        this.lastActivityMs = System.currentTimeMillis();
    }

    /**
     * Links the boss entity to the first key the battles map iterates, or to null when no battles
     * remain or the entity is gone.
     */
    private void syncVisualBossBattleLink() {
        if (this.bossEntity == null || this.bossEntity.isRemoved()) {
            this.visualBattleId = null;
            return;
        }

        UUID nextBattleId = null;
        // With several battles the chosen one depends on ConcurrentHashMap iteration order, not on
        // the order battles were added.
        for (UUID activeBattleId : this.battles.keySet()) {
            nextBattleId = activeBattleId;
            break;
        }

        if (java.util.Objects.equals(this.visualBattleId, nextBattleId)) {
            return;
        }

        this.visualBattleId = nextBattleId;
        this.bossEntity.setBattleId(nextBattleId);
    }

    public static void tickWatchdog(MinecraftServer server) {
        if (server == null) return;
        long now = System.currentTimeMillis();
        // Example: calls at 1000 ms and 2500 ms after a sweep are skipped, and a call at 3000 ms
        // sweeps.
        if (now - lastWatchdogSweepAt < WATCHDOG_SWEEP_INTERVAL_MS) return;
        lastWatchdogSweepAt = now;

        // Iterates over a copy, because ending an instance removes it from ACTIVE_INSTANCES.
        for (BossInstance instance : new ArrayList<>(ACTIVE_INSTANCES.values())) {
            instance.runWatchdogCheck(server, now);
        }
    }

    /**
     * The checks run in order: offline participants (cleanup with no callback), then lifetime over
     * 30 minutes (defeat), then no battles and no activity for 15 s.
     */
    private synchronized void runWatchdogCheck(MinecraftServer server, long now) {
        if (finished) return;

        if (!hasOnlineParticipant(server)) {
            BattleTower.LOGGER.warn("[BossWatchdog] Instance {} has no online participants; forcing cleanup", instanceId);
            forceCleanupNoParticipants();
            return;
        }

        if (now - createdAtMs > WATCHDOG_STALE_INSTANCE_TIMEOUT_MS) {
            BattleTower.LOGGER.warn("[BossWatchdog] Instance {} exceeded max lifetime ({} ms); ending as defeat", instanceId, WATCHDOG_STALE_INSTANCE_TIMEOUT_MS);
            endBoss(false, null);
            return;
        }

        if (battles.isEmpty() && now - lastActivityMs > WATCHDOG_BATTLELESS_TIMEOUT_MS) {
            // Example: no battles and 16 s idle end the encounter as a player win if the pool is
            // at 0, and as a boss win otherwise.
            boolean playersWon = currentHealth <= 0f;
            BattleTower.LOGGER.warn("[BossWatchdog] Instance {} had no active battles for {} ms; ending encounter (playersWon={})",
                instanceId, now - lastActivityMs, playersWon);
            endBoss(playersWon, null);
        }
    }

    private void markNoDropId(UUID id) {
        if (id == null) return;
        // add is true only for a new id, so BattleTower is told once per id until the set is
        // cleared.
        if (this.noDropIds.add(id)) {
            BattleTower.markPokemonNoDrops(id);
        }
    }

    private void clearNoDropIds() {
        for (UUID id : this.noDropIds) {
            BattleTower.unmarkPokemonNoDrops(id);
        }
        this.noDropIds.clear();
    }

    /**
     * Scans every entity in every level and removes Pokémon entities whose battle id is among
     * battleIds, or whose entity or Pokémon UUID is in noDropIds. The boss entity is never
     * removed.
     */
    private void discardBattlePokemonEntities(MinecraftServer server, java.util.Set<UUID> battleIds) {
        if (server == null || battleIds == null || battleIds.isEmpty()) {
            return;
        }

        int removedCount = 0;
        try {
            for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
                // Matches are collected first and discarded after the scan, so the level's entity
                // iteration is not changed while it is running.
                java.util.List<PokemonEntity> pokemonToRemove = new java.util.ArrayList<>();

                for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                    if (!(entity instanceof PokemonEntity pokemonEntity)) {
                        continue;
                    }

                    UUID entityBattleId = pokemonEntity.getBattleId();
                    UUID entityUuid = pokemonEntity.getUUID();

                    if (this.bossEntity != null && entityUuid.equals(this.bossEntity.getUUID())) {
                        continue;
                    }

                    UUID pokemonUuid = pokemonEntity.getPokemon() != null
                        ? pokemonEntity.getPokemon().getUuid()
                        : null;
                    boolean matchesBattle = entityBattleId != null && battleIds.contains(entityBattleId);
                    boolean matchesNoDrop = this.noDropIds.contains(entityUuid)
                        || (pokemonUuid != null && this.noDropIds.contains(pokemonUuid));
                    if (matchesBattle || matchesNoDrop) {
                        pokemonToRemove.add(pokemonEntity);
                    }
                }

                for (PokemonEntity pokemonEntity : pokemonToRemove) {
                    pokemonEntity.discard();
                    removedCount++;
                }
            }
        } catch (Exception e) {
            // One exception stops the scan of the remaining levels, and any removals already made
            // are left out of the count.
            BattleTower.LOGGER.error("[BossInstance] Failed to discard lingering boss battle Pokemon entities", e);
            return;
        }

        if (removedCount > 0) {
            BattleTower.LOGGER.info("[BossInstance] Discarded {} lingering boss battle Pokemon entities", removedCount);
        }
    }

    public boolean isFinished()              { return finished; }
    public float   getCurrentHealth()        { return currentHealth; }
    public float   getMaxHealth()            { return maxHealth; }
    public float   getBaseEntityHp()         { return baseEntityHp; }
    public int     getFloor()                { return floor; }
    /**
     * Read-only view of the copied list.
     */
    public List<ServerPlayer> getPlayers()   { return Collections.unmodifiableList(players); }
    public UUID    getInstanceId()           { return instanceId; }
    public PokemonEntity getBossEntity()     { return bossEntity; }
    /**
     * Only removes the entity and its registry id. The markers and the cached visualBattleId are
     * left unchanged.
     */
    public void discardBossEntityForPhaseTransition() {
        if (this.bossEntity == null) return;
        ACTIVE_BOSS_ENTITY_IDS.remove(this.bossEntity.getUUID());
        if (!this.bossEntity.isRemoved()) {
            this.bossEntity.discard();
        }
    }

    public static BossInstance getForBattle(UUID battleId) { return BATTLE_TO_INSTANCE.get(battleId); }
    /**
     * Live view, so instances that finish later disappear from it.
     */
    public static java.util.Collection<BossInstance> getAll() { return ACTIVE_INSTANCES.values(); }
    /**
     * Ids stay here for up to NO_DROP_CLEAR_DELAY_MS after an encounter ends.
     */
    public static boolean isBossBattle(UUID battleId) { return battleId != null && BOSS_BATTLE_IDS.contains(battleId); }
    public static boolean isActiveBossEntity(UUID entityId) { return entityId != null && ACTIVE_BOSS_ENTITY_IDS.contains(entityId); }

    // Provides the showdown max HP for a given battle, defaulting to baseEntityHp.
    public float getBattleShowdownMaxHp(UUID battleId) {
        // Same fallback as computeFaintedDamage, so callers see the max that method would use.
        return battleShowdownMaxHp.getOrDefault(battleId, baseEntityHp);
    }

    // Reset the tracked showdown HP for a battle so the next computeAndTrackDamage
    // call diffs against the given HP.
    public void resetBattleShowdownHp(UUID battleId, float hp) {
        // Not synchronized, unlike computeAndTrackDamage. The next diff in that method uses this
        // value as the previous HP.
        battleShowdownHp.put(battleId, hp);
    }

    /**
     * Only removes the id from BOSS_BATTLE_IDS. Instance state and BATTLE_TO_INSTANCE are left
     * unchanged.
     */
    public static void cleanupBattle(UUID battleId) {
        BOSS_BATTLE_IDS.remove(battleId);
    }
}
