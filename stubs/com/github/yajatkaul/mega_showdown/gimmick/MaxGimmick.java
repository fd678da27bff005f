// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.gimmick;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** Dynamax growth is the entity's rendered size, which the stand-ins do not have. */
public final class MaxGimmick {
    private MaxGimmick() {
    }

    public static void startGradualScaling(Pokemon pokemon, float scaleFactor) {
    }
}
