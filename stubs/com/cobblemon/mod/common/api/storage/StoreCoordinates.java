// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

/** Where a Pokémon is kept: a party and its slot. */
public record StoreCoordinates(PlayerPartyStore store, int slot) {
}
