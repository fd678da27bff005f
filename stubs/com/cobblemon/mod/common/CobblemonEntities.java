// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CobblemonEntities {
    /**
     * The factory yields null here, where Cobblemon's builds a PokemonEntity.
     */
    public static final EntityType<PokemonEntity> POKEMON =
            EntityType.Builder.<PokemonEntity>of((type, level) -> null, MobCategory.MISC).sized(1.0F, 1.0F).build("pokemon");

    private CobblemonEntities() {
    }
}
