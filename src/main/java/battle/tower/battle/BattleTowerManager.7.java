package battle.tower.battle;

import battle.tower.BattleTower;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMakeChoicePacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleSwitchPokemonPacket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class BattleTowerManager {

    private static final int BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS = 6;
    private static final int BOSS_STARTUP_INITIALIZING_TIMEOUT_MS = 10000;

    /**
     * Concurrent maps are used so that the conditional replace and remove on these entries are
     * atomic.
     */
    private static final Map<UUID, BossStartupRepairState> pendingBossStartupRepairs = new ConcurrentHashMap<>();
    private static final Set<UUID> pendingBossAiChoiceRetries = ConcurrentHashMap.newKeySet();
    /**
     * Counts how many pending openings each AI actor id is registered for.
     */
    private static final Map<UUID, Integer> pendingBossOpeningAiActorCounts = new ConcurrentHashMap<>();
    /**
     * Maps a battle to the AI actor whose opening choice it deferred.
     */
    private static final Map<UUID, UUID> pendingBossOpeningAiActorsByBattleId = new ConcurrentHashMap<>();

    /**
     * Immutable snapshot. Updates replace the map entry so that conditional replace and remove can
     * detect stale copies.
     */
    private static final class BossStartupRepairState {
        private final UUID battleId;
        private final UUID playerId;
        private final String playerName;
        private final String stage;
        private final long createdAtMs;
        private final int attempt;
        private final boolean initializationLogged;

        private BossStartupRepairState(UUID battleId, UUID playerId, String playerName, String stage, long createdAtMs, int attempt, boolean initializationLogged) {
            this.battleId = battleId;
            this.playerId = playerId;
            this.playerName = playerName;
            this.stage = stage;
            this.createdAtMs = createdAtMs;
            this.attempt = attempt;
            this.initializationLogged = initializationLogged;
        }

        private BossStartupRepairState nextAttempt() {
            return new BossStartupRepairState(this.battleId, this.playerId, this.playerName, this.stage, this.createdAtMs, this.attempt + 1, this.initializationLogged);
        }

        private BossStartupRepairState markInitializationLogged() {
            return new BossStartupRepairState(this.battleId, this.playerId, this.playerName, this.stage, this.createdAtMs, this.attempt, true);
        }
    }

    /**
     * Any earlier state for the same battle is overwritten, and counting restarts at attempt 1.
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
        scheduleBossStartupRepair(server, battleId, 650L);
    }

    private static void scheduleBossStartupRepair(MinecraftServer server, UUID battleId, long delayMs) {
        // A negative delay schedules nothing.
        if (server == null || battleId == null || delayMs < 0) {
            return;
        }

        // The delay runs off the server thread, so the work is handed back through server.execute
        // and battle state is only touched on the server thread.
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() ->
                server.execute(() -> runBossStartupRepair(server, battleId))
        );
    }

    private static void runBossStartupRepair(MinecraftServer server, UUID battleId) {
        if (server == null || battleId == null) {
            return;
        }

        BossStartupRepairState state = pendingBossStartupRepairs.get(battleId);
        if (state == null) {
            return;
        }

        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        if (battle == null) {
            // Removes the entry only if it is still this state, leaving a newer registration
            // alone.
            pendingBossStartupRepairs.remove(battleId, state);
            BattleTower.LOGGER.warn("[BossStartup] Startup repair tracking expired because battle {} was already missing (player={}, stage={}, attempt={})",
                    battleId, state.playerName, state.stage, state.attempt);
            return;
        }

        if (battle.getEnded()) {
            pendingBossStartupRepairs.remove(battleId, state);
            return;
        }

        if (isBossStartupStillInitializing(battle)) {
            BossStartupRepairState currentState = state;
            if (!state.initializationLogged) {
                BossStartupRepairState loggedState = state.markInitializationLogged();
                // The state objects are immutable, so a conditional replace only succeeds if no
                // other path has swapped or removed this battle's entry since it was read. If it
                // fails, the older state is kept.
                if (pendingBossStartupRepairs.replace(battleId, state, loggedState)) {
                    currentState = loggedState;
                }
            }

            long elapsedMs = System.currentTimeMillis() - state.createdAtMs;
            if (elapsedMs < BOSS_STARTUP_INITIALIZING_TIMEOUT_MS) {
                // Polling while initializing does not use up an attempt. It is bounded only by the
                // timeout, counted from registration: registered at T, first check at T+650 ms,
                // then every 200 ms until T+10000 ms, after which recovery is forced.
                scheduleBossStartupRepair(server, currentState.battleId, 200L);
                return;
            }

            BattleTower.LOGGER.warn("[BossStartup] Boss battle {} stayed in initialization too long ({} ms) for player {} stage {}. Forcing recovery attempt.",
                    battleId, elapsedMs, currentState.playerName, currentState.stage);
        }

        PlayerBattleActor playerActor = getPlayerBattleActor(battle, state.playerId);
        if (playerActor == null) {
            // Attempts start at 1 and stop at 6, giving at most five 350 ms retries once
            // initialization is over.
            if (state.attempt >= BOSS_STARTUP_RECOVERY_MAX_ATTEMPTS) {
                pendingBossStartupRepairs.remove(battleId, state);
                BattleTower.LOGGER.warn("[BossStartup] Startup repair gave up because player actor never resolved for battle {} (player={}, stage={})",
                        battleId, state.playerName, state.stage);
                return;
            }

            BossStartupRepairState nextState = state.nextAttempt();
            // The retry is scheduled only when the conditional replace succeeds. If the entry was
            // cleared or changed meanwhile, this check chain ends instead of running twice.
            if (pendingBossStartupRepairs.replace(battleId, state, nextState)) {
                scheduleBossStartupRepair(server, battleId, 350L);
            }
            return;
        }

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
                scheduleBossStartupRepair(server, battleId, 350L);
            }
            return;
        }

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
                scheduleBossStartupRepair(server, battleId, 350L);
            }
            return;
        }

        BossInstance bossInstance = BossInstance.getForBattle(battleId);
        if (bossInstance != null) {
            // The boss startup state is applied before the response check, so it runs even when no
            // choice repair follows.
            bossInstance.applyStartupBattleState(battle);
        }

        // If the player has already sent responses, the choice state is intact and no repair is
        // needed.
        if (!playerActor.getResponses().isEmpty()) {
            pendingBossStartupRepairs.remove(battleId, state);
            return;
        }

        // This is a one-shot repair: the tracking entry is removed right after it runs.
        repairBossStartupChoiceState(battle, playerActor, state.playerName, "startup-" + state.stage, state.attempt, true);
        pendingBossStartupRepairs.remove(battleId, state);
    }

    private static PlayerBattleActor getPlayerBattleActor(PokemonBattle battle, UUID playerId) {
        if (battle == null || playerId == null) {
            return null;
        }

        for (BattleActor actor : battle.getActors()) {
            // The actor is matched by player UUID, not by position in the actor list.
            if (actor instanceof PlayerBattleActor playerActor && playerId.equals(playerActor.getUuid())) {
                return playerActor;
            }
        }

        return null;
    }

    private static boolean isBossStartupStillInitializing(PokemonBattle battle) {
        if (battle == null) {
            return false;
        }

        // The battle is treated as still initializing until it has started, its dispatch queues
        // are empty and neither side is still sending out.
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

    public static boolean isBossBattleStartupStillInitializing(PokemonBattle battle) {
        // The public check answers only for live boss encounter battles, and is false otherwise.
        if (battle == null || battle.getBattleId() == null || battle.getEnded() || !isBossEncounterBattle(battle.getBattleId())) {
            return false;
        }

        return isBossStartupStillInitializing(battle);
    }

    private static void registerPendingBossOpeningAiActor(UUID actorId) {
        if (actorId == null) {
            return;
        }

        pendingBossOpeningAiActorCounts.merge(actorId, 1, Integer::sum);
    }

    private static void registerPendingBossOpeningAiBattle(UUID battleId, UUID actorId) {
        if (battleId == null || actorId == null) {
            return;
        }

        pendingBossOpeningAiActorsByBattleId.put(battleId, actorId);
    }

    private static boolean hasPendingBossOpeningAiActor(UUID actorId) {
        return actorId != null && pendingBossOpeningAiActorCounts.containsKey(actorId);
    }

    /**
     * The actor recorded for the battle wins over the fallback id. The fallback is used only when
     * no battle mapping exists.
     */
    private static void clearPendingBossOpeningAiTracking(UUID battleId, UUID fallbackActorId) {
        UUID actorId = fallbackActorId;
        if (battleId != null) {
            UUID trackedActorId = pendingBossOpeningAiActorsByBattleId.remove(battleId);
            if (trackedActorId != null) {
                actorId = trackedActorId;
            }
        }

        if (actorId == null) {
            return;
        }

        // This is a reference count per actor. A count of 1 or less removes the key, so
        // hasPendingBossOpeningAiActor turns false once every registration for that actor has been
        // cleared.
        pendingBossOpeningAiActorCounts.computeIfPresent(actorId, (ignored, count) -> count <= 1 ? null : count - 1);
    }

    public static void clearBossStartupRepairTracking(UUID battleId) {
        if (battleId == null) {
            return;
        }

        // Clears all three kinds of tracking for the battle in one call.
        pendingBossStartupRepairs.remove(battleId);
        pendingBossAiChoiceRetries.remove(battleId);
        clearPendingBossOpeningAiTracking(battleId, null);
    }

    /**
     * Returns true when the caller should hold off the AI's opening choice until the player's
     * choice state is set.
     */
    public static boolean deferBossOpeningAiChoice(AIBattleActor actor) {
        if (actor == null || !actor.isInitialized()) {
            return false;
        }

        UUID actorId = actor.getUuid();
        if (!hasPendingBossOpeningAiActor(actorId)) {
            return false;
        }

        PokemonBattle battle = actor.getBattle();
        if (battle == null || battle.getBattleId() == null) {
            // With no battle id to look up, the count is released by actor id alone.
            clearPendingBossOpeningAiTracking(null, actorId);
            return false;
        }
        if (battle.getEnded() || !isBossStartupStillInitializing(battle)) {
            clearPendingBossOpeningAiTracking(battle.getBattleId(), actorId);
            return false;
        }
        // Tracking is kept here, so a later choice request from the same actor is checked again.
        if (!isBossStartupWaitingForPlayerChoice(battle)) {
            return false;
        }

        UUID battleId = battle.getBattleId();
        registerPendingBossOpeningAiBattle(battleId, actorId);
        // Only one retry chain runs per battle. Later calls still return true and defer, relying
        // on the chain already scheduled.
        if (!pendingBossAiChoiceRetries.add(battleId)) {
            return true;
        }

        scheduleBossAiChoiceRetry(resolveBattleServer(battle), battleId, actorId, 1);
        return true;
    }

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

        // True means mustChoose was false on entry and needs restoring.
        boolean restoredMustChoose = !playerActor.getMustChoose();
        boolean restoredViaNativeTurn = false;
        // The native turn is replayed only when the request has active slots and is not a wait
        // request.
        if (restoredMustChoose && request.getActive() != null && !request.getActive().isEmpty() && !request.getWait()) {
            try {
                playerActor.turn();
                // The native replay counts as successful only if it actually set mustChoose.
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

        // Fallback when the native turn did not set the flag. The client prompt is sent only when
        // the caller asks for repair packets.
        if (!playerActor.getMustChoose()) {
            playerActor.setMustChoose(true);
            if (sendClientRepairPackets) {
                playerActor.sendUpdate(new BattleMakeChoicePacket());
            }
        }

        // A warning is logged only when the flag had to be forced rather than restored by turn().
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
            // A player who has a request but is not yet marked to choose is one whose choice
            // prompt has not been activated.
            if (playerActor.getRequest() != null && !playerActor.getMustChoose()) {
                return true;
            }
        }

        return false;
    }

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
                // A player actor without a server is skipped. Its side is not searched for an
                // entity.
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
        if (server == null || battleId == null || actorId == null) {
            clearBossStartupRepairTracking(battleId);
            return;
        }

        CompletableFuture.delayedExecutor(50L, TimeUnit.MILLISECONDS).execute(() ->
                server.execute(() -> runBossAiChoiceRetry(server, battleId, actorId, attempt))
        );
    }

    private static void runBossAiChoiceRetry(MinecraftServer server, UUID battleId, UUID actorId, int attempt) {
        if (server == null || battleId == null || actorId == null) {
            clearBossStartupRepairTracking(battleId);
            return;
        }

        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        if (battle == null || battle.getEnded() || !isBossEncounterBattle(battleId)) {
            pendingBossAiChoiceRetries.remove(battleId);
            clearPendingBossOpeningAiTracking(battleId, actorId);
            return;
        }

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

        if (isBossStartupStillInitializing(battle) && isBossStartupWaitingForPlayerChoice(battle)) {
            // About 20 retries at 50 ms each, roughly one second plus tick scheduling, before the
            // AI is allowed to choose anyway.
            if (attempt >= 20) {
                BattleTower.LOGGER.warn("[BossStartup] Deferred boss AI choice timed out for battle {} after {} attempts; allowing normal recovery to continue", battleId, attempt);
                pendingBossAiChoiceRetries.remove(battleId);
                clearPendingBossOpeningAiTracking(battleId, actorId);
                return;
            }
            scheduleBossAiChoiceRetry(server, battleId, actorId, attempt + 1);
            return;
        }

        pendingBossAiChoiceRetries.remove(battleId);
        clearPendingBossOpeningAiTracking(battleId, actorId);

        if (battle.getEnded()) {
            return;
        }

        // Hands the deferred choice back to the AI once the player's choice state is ready or
        // initialization has finished.
        aiActor.onChoiceRequested();
    }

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

        // The slot is already filled, so nothing needs restoring.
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
        // Fills the empty boss slot with the lead and clears any illusion, so the slot shows the
        // real pokemon.
        activeBoss.setBattlePokemon(bossBattlePokemon);
        activeBoss.setIllusion(null);

        PokemonEntity entity = bossBattlePokemon.getEntity();
        // A position is set only for a live entity on a server level.
        if (entity != null && !entity.isRemoved() && entity.level() instanceof ServerLevel level) {
            activeBoss.setPosition(new Pair<>(level, entity.position()));
        }

        String pnx = activeBoss.getPNX();
        // The first packet goes to the boss actor's side and the second to everyone else.
        battle.sendSidedUpdate(
                bossActor,
                new BattleSwitchPokemonPacket(pnx, bossBattlePokemon, true, null),
                new BattleSwitchPokemonPacket(pnx, bossBattlePokemon, false, null),
                false
        );
        // Runs after the switch packets so the boss's battle pokemon is synced to what clients
        // were just sent.
        syncBossStartupBossBattlePokemon(battle, bossBattlePokemon);
        BossInstance bossInstance = BossInstance.getForBattle(battle.getBattleId());
        if (bossInstance != null) {
            bossInstance.resendBattleHealthPacket(battle);
        }

        // Reports success from the slot's state after the update rather than assuming it.
        return activeBoss.getBattlePokemon() != null;
    }

    private static int countLivingActivePokemon(PlayerBattleActor actor) {
        if (actor == null) {
            // Returns -1 so that a missing actor is distinguishable from zero living pokemon.
            return -1;
        }
        return countLivingActivePokemon(actor.getActivePokemon());
    }

}
