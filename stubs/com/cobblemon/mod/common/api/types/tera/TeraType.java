// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.types.tera;

import net.minecraft.resources.ResourceLocation;

/** The type a Pokémon takes when it terastallizes. */
public interface TeraType {
    ResourceLocation getId();
}
