// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;

/** One side of a battle: its actors and, through them, its active slots. */
public class BattleSide {
    private final BattleActor[] actors;

    public BattleSide(BattleActor... actors) {
        this.actors = actors.clone();
    }

    public BattleActor[] getActors() {
        return actors.clone();
    }

    /** Every active slot of the side's actors, in actor order. */
    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> active = new ArrayList<>();
        for (BattleActor actor : actors) {
            active.addAll(actor.getActivePokemon());
        }
        return active;
    }

    /** True while a slot is empty although its actor still has a Pokémon able to fill it. */
    public boolean stillSendingOut() {
        for (BattleActor actor : actors) {
            List<BattlePokemon> onField = new ArrayList<>();
            boolean emptySlot = false;
            for (ActiveBattlePokemon slot : actor.getActivePokemon()) {
                if (slot.getBattlePokemon() == null) {
                    emptySlot = true;
                } else {
                    onField.add(slot.getBattlePokemon());
                }
            }
            if (!emptySlot) {
                continue;
            }
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (!onField.contains(pokemon) && !pokemon.getEffectedPokemon().isFainted()) {
                    return true;
                }
            }
        }
        return false;
    }
}
