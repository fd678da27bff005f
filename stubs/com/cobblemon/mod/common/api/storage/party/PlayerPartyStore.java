// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

/** A player's party: six slots, each empty (null) or holding a Pokémon. */
public class PlayerPartyStore {
    private static final int SLOTS = 6;

    private final Pokemon[] slots = new Pokemon[SLOTS];

    /** The number of slots, empty ones included. */
    public int size() {
        return SLOTS;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < SLOTS ? slots[slot] : null;
    }

    public Pokemon get(UUID pokemonId) {
        for (Pokemon pokemon : slots) {
            if (pokemon != null && pokemon.getUuid().equals(pokemonId)) {
                return pokemon;
            }
        }
        return null;
    }

    // host side (stand-in only): puts the Pokémon in the first empty slot, if there is one
    public void add(Pokemon pokemon) {
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                return;
            }
        }
    }

    // host side (stand-in only): puts the Pokémon (or null) in that slot
    public void set(int slot, Pokemon pokemon) {
        slots[slot] = pokemon;
    }
}
