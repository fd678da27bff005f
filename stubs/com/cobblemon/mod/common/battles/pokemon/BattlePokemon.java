// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.UUID;

/**
 * A Pokémon in a battle: the original (e.g. in a party) and the copy the battle changes, plus what
 * to do with the copy's entity when the battle ends.
 */
public class BattlePokemon {
    public static final Companion Companion = new Companion();

    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private final Function1<PokemonEntity, Unit> postBattleEntityOperation;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon,
                         Function1<PokemonEntity, Unit> postBattleEntityOperation) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
        this.postBattleEntityOperation = postBattleEntityOperation;
    }

    public Pokemon getOriginalPokemon() {
        return originalPokemon;
    }

    public Pokemon getEffectedPokemon() {
        return effectedPokemon;
    }

    public Function1<PokemonEntity, Unit> getPostBattleEntityOperation() {
        return postBattleEntityOperation;
    }

    /** The battle copy's UUID. */
    public UUID getUuid() {
        return effectedPokemon.getUuid();
    }

    public PokemonEntity getEntity() {
        return effectedPokemon.getEntity();
    }

    public static final class Companion {
        private Companion() {
        }

        /** A battle Pokémon whose battle copy is a clone (same UUID), so the original is left as it was. */
        public BattlePokemon safeCopyOf(Pokemon pokemon) {
            return new BattlePokemon(pokemon, pokemon.clone(false, null), entity -> Unit.INSTANCE);
        }
    }
}
