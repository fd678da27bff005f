// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.utils;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public final class AspectUtils {
    private AspectUtils() {
    }

    /** Resends the Pokémon's look to battle clients; the stand-in has no clients, so nothing is sent. */
    public static void updatePackets(BattlePokemon battlePokemon) {
    }
}
