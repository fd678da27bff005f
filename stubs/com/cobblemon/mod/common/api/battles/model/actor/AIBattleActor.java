// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** An actor whose choices its AI makes at once when a request comes. */
public abstract class AIBattleActor extends BattleActor {
    protected AIBattleActor(UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        // battleAI is dropped here. Cobblemon's actor keeps it and asks it for each choice,
        // whereas this stub always answers "default".
        super(uuid, pokemonList);
    }

    /** True once the actor belongs to a battle. */
    public boolean isInitialized() {
        return getBattle() != null;
    }

    /** Answers the current request with one "default" choice per active slot and writes it to the battle. */
    public void onChoiceRequested() {
        ShowdownActionRequest request = getRequest();
        if (request == null || request.getWait() || getBattle() == null) {
            return;
        }
        getResponses().clear();
        for (ActiveBattlePokemon ignored : request.getActive()) {
            getResponses().add("default");
        }
        setMustChoose(false);
        getBattle().writeShowdownAction(">" + getShowdownId() + " " + String.join(", ", getResponses()));
    }

    @Override
    public void turn() {
        onChoiceRequested();
    }
}
