// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

/** A participant that the battle manager can put in a battle. */
public abstract class Trainer {
    /** The Cobblemon actor that fights for this trainer; its Pokémon are battle copies. */
    public abstract BattleActor createBattleActor();
}
