/*
 * Keeps the server-wide tower state in static concurrent sets and maps and wires Cobblemon's
 * battle-end events into the tower. init must run first: it creates the RCT API and subscribes to
 * victory and flee events. Both events pass every player actor through onPlayerBattleEnd, and init
 * also registers the boss hooks. Other code fills the collections through the track and register
 * methods, and cleanupBattle drops a battle's entries once the battle is finished.
 */
package battle.tower;

import battle.tower.battle.BattleTowerManager;
import battle.tower.battle.BossBattleHooks;
import battle.tower.battle.BossInstance;
import battle.tower.battle.GimmickRestrictions;
import battle.tower.entity.BattleTowerTrainerEntity;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.gitlab.srcmc.rctapi.api.RCTApi;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common mod class: the RCT API instance, the tracking of running tower battles and the
 * battle-end events that hand a finished battle to BattleTowerManager or its BossInstance.
 */
public class BattleTower {
    /**
     * Also used as the namespace of every registry entry and as the logger name.
     */
    public static final String MOD_ID = "cobblemon_battle_tower";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until init runs, so getRCTApi returns null before then.
     */
    private static RCTApi rctApi;

    /**
     * Concurrent collections let battle events and server code add and remove entries from
     * different threads without an external lock.
     */
    private static final Set<UUID> trackedBattles = ConcurrentHashMap.newKeySet();
    // Read and cleaned by BattleTowerManager through reflection under this exact name.
    private static final Set<UUID> pokemonInBattleTowerBattles = ConcurrentHashMap.newKeySet();
    /**
     * Mode and allowed gimmicks are keyed by battle id and removed together by cleanupBattle.
     */
    private static final Map<UUID, String> battleModes = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<GimmickRestrictions.Gimmick>> battleGimmicks = new ConcurrentHashMap<>();
    /**
     * Keyed by player id, not battle id. cleanupBattle leaves it alone, and a later entity for the
     * same player replaces the earlier one.
     */
    private static final Map<UUID, BattleTowerTrainerEntity> trainerEntities = new ConcurrentHashMap<>();
    private static final Set<UUID> noDropPokemon = ConcurrentHashMap.newKeySet();

    public static void init() {
        rctApi = new RCTApi();

        // Every winner and every loser of a victory is handed on one actor at a time, so each
        // player in a co-op battle gets its own result.
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, event -> {
            UUID battleId = event.getBattle().getBattleId();
            for (BattleActor winner : event.getWinners()) {
                onPlayerBattleEnd(battleId, winner, true);
            }
            for (BattleActor loser : event.getLosers()) {
                onPlayerBattleEnd(battleId, loser, false);
            }
            return Unit.INSTANCE;
        });
        // A flee counts as a loss for the player who fled.
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, event -> {
            onPlayerBattleEnd(event.getBattle().getBattleId(), event.getPlayer(), false);
            return Unit.INSTANCE;
        });
        // The faint subscription is registered here, so it happens exactly once per init call.
        BossBattleHooks.register();

        LOGGER.info("Battle Tower initialized");
    }

    /**
     * Boss battles are checked first: their ids are tower battle ids too, and the boss instance
     * decides when the whole encounter ends.
     */
    private static void onPlayerBattleEnd(UUID battleId, BattleActor actor, boolean won) {
        // Only player actors count; any other kind of actor returns at once.
        if (!(actor instanceof PlayerBattleActor playerActor)) return;

        // A boss battle always returns here, even when its instance is already gone, so it never
        // reaches onBattleWin or onBattleLoss.
        if (BossInstance.isBossBattle(battleId)) {
            BossInstance instance = BossInstance.getForBattle(battleId);
            if (instance != null) {
                instance.onPlayerBattleEnd(battleId, playerActor.getUuid(), won);
            }
            return;
        }
        if (!BattleTowerManager.isBattleTowerBattle(battleId)) return;

        ServerPlayer player = playerActor.getEntity();
        // Without a live player entity nothing is recorded for that actor.
        if (player == null) return;
        if (won) {
            BattleTowerManager.onBattleWin(player);
        } else {
            BattleTowerManager.onBattleLoss(player);
        }
    }

    public static RCTApi getRCTApi() {
        return rctApi;
    }

    /**
     * The loader's mod list is checked on every call rather than cached.
     */
    public static boolean isMegaShowdownAvailable() {
        return ModList.get().isLoaded("mega_showdown");
    }

    public static void trackBattle(UUID battleId) {
        trackedBattles.add(battleId);
    }

    public static void trackPokemon(UUID pokemonId) {
        pokemonInBattleTowerBattles.add(pokemonId);
    }

    public static void registerBattleMode(UUID battleId, String mode) {
        battleModes.put(battleId, mode);
    }

    /**
     * Records which gimmicks the floor allows for this battle.
     */
    public static void registerBattleGimmicks(UUID battleId, int floor) {
        // Every Gimmick value is tested against the floor, and the EnumSet keeps only the ones
        // allowed there. If a floor allows none, an empty set is stored, meaning every gimmick is
        // barred for that battle.
        Set<GimmickRestrictions.Gimmick> allowed = EnumSet.noneOf(GimmickRestrictions.Gimmick.class);
        for (GimmickRestrictions.Gimmick gimmick : GimmickRestrictions.Gimmick.values()) {
            if (GimmickRestrictions.isGimmickAllowed(floor, gimmick)) {
                allowed.add(gimmick);
            }
        }
        battleGimmicks.put(battleId, allowed);
    }

    public static void trackTrainerEntity(UUID playerId, BattleTowerTrainerEntity entity) {
        trainerEntities.put(playerId, entity);
    }

    /**
     * Forgets the battle's entries. Its Pokémon are untracked by BattleTowerManager itself.
     */
    public static void cleanupBattle(UUID battleId) {
        // A null id is ignored. The trainer entity and the no-drop marks are not touched here.
        if (battleId == null) return;
        trackedBattles.remove(battleId);
        battleModes.remove(battleId);
        battleGimmicks.remove(battleId);
    }

    /**
     * Marks a Pokémon or entity id whose entity must drop nothing.
     */
    public static void markPokemonNoDrops(UUID id) {
        noDropPokemon.add(id);
    }

    public static void unmarkPokemonNoDrops(UUID id) {
        noDropPokemon.remove(id);
    }

    /**
     * A null id is never reported as marked.
     */
    public static boolean isMarkedNoDrops(UUID id) {
        return id != null && noDropPokemon.contains(id);
    }
}
