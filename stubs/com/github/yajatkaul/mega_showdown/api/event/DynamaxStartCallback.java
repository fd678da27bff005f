// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.api.event;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

/**
 * Fired when a Pokémon Dynamaxes in a battle. Mega Showdown's own listener marks the battle
 * Pokémon as Dynamaxed ("is_max" in its persistent data).
 */
@FunctionalInterface
public interface DynamaxStartCallback {
    Listeners EVENT = new Listeners();

    void onDynamaxStart(PokemonBattle battle, BattlePokemon pokemon, Boolean gmax);

    final class Listeners {
        private Listeners() {
        }

        /** Runs the listeners; the only one here is Mega Showdown's own. */
        DynamaxStartCallback invoker() {
            return (battle, pokemon, gmax) -> pokemon.getEffectedPokemon().getPersistentData().putBoolean("is_max", true);
        }
    }
}
