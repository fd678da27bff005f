// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon.activestate;

/** Not sent out: the Pokémon has no entity. */
public class InactivePokemonState extends PokemonState {
}
