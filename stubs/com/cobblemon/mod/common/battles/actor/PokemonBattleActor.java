// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.List;
import java.util.UUID;

/** A wild Pokémon fighting on its own, led by an AI. */
public class PokemonBattleActor extends AIBattleActor {
    private final BattlePokemon pokemon;

    public PokemonBattleActor(UUID uuid, BattlePokemon pokemon, float fleeDistance, BattleAI battleAI) {
        // This stub drops fleeDistance, while Cobblemon's PokemonBattleActor keeps it.
        super(uuid, List.of(pokemon), battleAI);
        this.pokemon = pokemon;
    }

    public PokemonEntity getEntity() {
        return pokemon.getEntity();
    }
}
