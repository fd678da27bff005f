// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokeball;

import net.minecraft.resources.ResourceLocation;

/** The ball a Pokémon was caught in, by id, e.g. cobblemon:poke_ball. */
public class PokeBall {
    private final ResourceLocation name;

    public PokeBall(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }
}
