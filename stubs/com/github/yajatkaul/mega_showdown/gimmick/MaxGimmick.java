// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.gimmick;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Dynamax growth: records the size each Pokémon is growing to (there is no entity to grow here). */
public final class MaxGimmick {
    private static final Map<UUID, Float> TARGET_SCALES = new ConcurrentHashMap<>();

    private MaxGimmick() {
    }

    public static void startGradualScaling(Pokemon pokemon, float scaleFactor) {
        TARGET_SCALES.put(pokemon.getUuid(), scaleFactor);
    }

    // host side (stand-in only): the size the Pokémon is growing to, or null when it is not growing
    public static Float getTargetScale(Pokemon pokemon) {
        return TARGET_SCALES.get(pokemon.getUuid());
    }
}
