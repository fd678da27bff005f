// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.UUID;

/** A player in a battle, named by the player's UUID. */
public class PlayerBattleActor extends BattleActor {
    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    /** The player while online on the server, else null. */
    public ServerPlayer getEntity() {
        // Even an online player gives null here until getParty(ServerPlayer) has been called for
        // them, unlike Cobblemon, which asks the server directly.
        ServerPlayer known = Cobblemon.INSTANCE.getStorage().getKnownPlayer(getUuid());
        if (known == null || known.getServer() == null) {
            return null;
        }
        return known.getServer().getPlayerList().getPlayer(getUuid());
    }
}
