// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

/** Shows a Pokémon (or its illusion) switched into slot pnx. */
public class BattleSwitchPokemonPacket implements NetworkPacket {
    /**
     * Every argument is dropped here, while Cobblemon's packet sends them to clients.
     */
    public BattleSwitchPokemonPacket(String pnx, BattlePokemon newPokemon, boolean isAlly, BattlePokemon illusion) {
    }
}
