// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

/** A player fighting with the party's Pokémon that are able to battle. */
public class TrainerPlayer extends Trainer {
    private final ServerPlayer player;

    public TrainerPlayer(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public BattleActor createBattleActor() {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<BattlePokemon> team = new ArrayList<>();
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon != null && !pokemon.isFainted()) {
                team.add(BattlePokemon.Companion.safeCopyOf(pokemon));
            }
        }
        return new PlayerBattleActor(player.getUUID(), team);
    }
}
