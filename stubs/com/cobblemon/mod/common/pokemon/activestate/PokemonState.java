// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon.activestate;

/** Whether a Pokémon is in the world as an entity. */
public abstract class PokemonState {
}
