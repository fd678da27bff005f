// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import kotlin.Pair;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** An active slot of an actor, named by its PNX ("p1a", "p2b", ...), and the Pokémon in it. */
public class ActiveBattlePokemon {
    private final BattleActor actor;
    private final String pnx;
    private BattlePokemon battlePokemon;
    private BattlePokemon illusion;
    private Pair<ServerLevel, Vec3> position;

    public ActiveBattlePokemon(BattleActor actor, String pnx) {
        this.actor = actor;
        this.pnx = pnx;
    }

    public String getPNX() {
        return pnx;
    }

    public BattlePokemon getBattlePokemon() {
        return battlePokemon;
    }

    public void setBattlePokemon(BattlePokemon battlePokemon) {
        this.battlePokemon = battlePokemon;
    }

    public BattlePokemon getIllusion() {
        return illusion;
    }

    public void setIllusion(BattlePokemon illusion) {
        this.illusion = illusion;
    }

    public void setPosition(Pair<ServerLevel, Vec3> position) {
        this.position = position;
    }
}
