// Stand-in for Mega Showdown (com.github.yajatkaul.mega_showdown), only what this mod reaches by reflection: plain state.
package com.github.yajatkaul.mega_showdown.api.codec;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;
import java.util.Optional;

/** A form-change effect by id, e.g. "mega_showdown:dynamax"; applying it gives the Pokémon the aspects. */
public final class Effect {
    private Effect() {
    }

    /** The effect with a namespaced id such as "mega_showdown:dynamax", or null for any other id. */
    public static Effect getEffect(String id) {
        return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? new Effect() : null;
    }

    /** Adds each "key=value" aspect, replacing an aspect of the same key. */
    public void applyEffects(Pokemon pokemon, List<String> aspects, Optional<?> context, PokemonEntity entity) {
        for (String aspect : aspects) {
            int eq = aspect.indexOf('=');
            if (eq > 0) {
                String key = aspect.substring(0, eq + 1);
                pokemon.getAspects().removeIf(existing -> existing.startsWith(key));
            }
            pokemon.getAspects().add(aspect);
        }
    }
}
