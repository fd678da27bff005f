// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** A named true/false property; applying it records it on the Pokémon's custom properties. */
public class FlagProperty {
    private final String key;
    private final boolean value;

    public FlagProperty(String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean getValue() {
        return value;
    }

    public void apply(Pokemon pokemon) {
        pokemon.getCustomProperties().removeIf(property -> property.key.equals(key));
        pokemon.getCustomProperties().add(this);
    }
}
