// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.entity;

/** What a Pokémon entity stands on when it hovers; NONE for nothing. */
public enum PlatformType {
    NONE
}
