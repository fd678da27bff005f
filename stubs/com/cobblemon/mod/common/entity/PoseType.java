// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.entity;

/** How a Pokémon entity holds itself. */
public enum PoseType {
    /**
     * Cobblemon has more poses than these two, such as WALK, FLY and SWIM.
     */
    STAND, HOVER
}
