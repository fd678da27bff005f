// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** A true/false mark such as "uncatchable"; catching is not simulated and nothing reads the marks, so none is kept. */
public class FlagProperty {
    public void apply(Pokemon pokemon) {
    }
}
