// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The running battles, by battle id. */
public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();

    private final Map<UUID, PokemonBattle> battleMap = new ConcurrentHashMap<>();

    private BattleRegistry() {
    }

    /**
     * Starts and registers a battle between the two sides. Refused when a player is already in a
     * battle or an actor has no Pokémon able to fight.
     */
    public static BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2, boolean silent) {
        for (BattleSide side : List.of(side1, side2)) {
            for (BattleActor actor : side.getActors()) {
                boolean busy = actor instanceof PlayerBattleActor && getBattleByParticipatingPlayerId(actor.getUuid()) != null;
                if (busy || actor.getPokemonList().stream().allMatch(p -> p.getEffectedPokemon().isFainted())) {
                    return new ErroredBattleStart();
                }
            }
        }
        PokemonBattle battle = new PokemonBattle(battleFormat, side1, side2);
        INSTANCE.battleMap.put(battle.getBattleId(), battle);
        battle.start();
        return new SuccessfulBattleStart(battle);
    }

    public static PokemonBattle getBattle(UUID battleId) {
        return battleId == null ? null : INSTANCE.battleMap.get(battleId);
    }

    /** The registered battle that player fights in as a PlayerBattleActor, or null. */
    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : INSTANCE.battleMap.values()) {
            for (BattleActor actor : battle.getActors()) {
                if (actor instanceof PlayerBattleActor && actor.getUuid().equals(playerId)) {
                    return battle;
                }
            }
        }
        return null;
    }

    /** Removes the battle from the registry. */
    public static void closeBattle(PokemonBattle battle) {
        INSTANCE.battleMap.remove(battle.getBattleId());
    }
}
