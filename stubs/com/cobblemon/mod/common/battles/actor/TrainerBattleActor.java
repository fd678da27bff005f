// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** A trainer NPC with a team, led by an AI. */
public class TrainerBattleActor extends AIBattleActor {
    private final String trainerName;

    public TrainerBattleActor(String trainerName, UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(uuid, pokemonList, battleAI);
        this.trainerName = trainerName;
    }

    public String getTrainerName() {
        return trainerName;
    }
}
