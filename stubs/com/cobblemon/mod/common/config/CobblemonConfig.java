// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.config;

public class CobblemonConfig {
    /**
     * This value is fixed here, while Cobblemon reads it from its editable config file.
     */
    private final float defaultFleeDistance = 32.0F;

    /** How far, in blocks, a player must get from a wild Pokémon to flee its battle. */
    public float getDefaultFleeDistance() {
        return defaultFleeDistance;
    }
}
