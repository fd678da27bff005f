// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.api.event;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fired when a Pokémon Dynamaxes in a battle. Mega Showdown's own listener marks the battle
 * Pokémon as Dynamaxed ("is_max" in its persistent data).
 */
@FunctionalInterface
public interface DynamaxStartCallback {
    Listeners EVENT = new Listeners();

    void onDynamaxStart(PokemonBattle battle, BattlePokemon pokemon, Boolean gmax);

    final class Listeners {
        private final List<DynamaxStartCallback> listeners = new CopyOnWriteArrayList<>();

        private Listeners() {
            listeners.add((battle, pokemon, gmax) -> pokemon.getEffectedPokemon().getPersistentData().putBoolean("is_max", true));
        }

        public void register(DynamaxStartCallback listener) {
            listeners.add(listener);
        }

        /** A callback that runs every listener in order. */
        DynamaxStartCallback invoker() {
            return (battle, pokemon, gmax) -> {
                for (DynamaxStartCallback listener : listeners) {
                    listener.onDynamaxStart(battle, pokemon, gmax);
                }
            };
        }
    }
}
