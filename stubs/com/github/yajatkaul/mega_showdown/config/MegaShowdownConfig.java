// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.config;

public final class MegaShowdownConfig {
    /** How many times its size a Dynamaxed Pokémon grows to. */
    public static float dynamaxScaleFactor = 4.0F;

    private MegaShowdownConfig() {
    }
}
