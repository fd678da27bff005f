// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import kotlin.Pair;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** An active slot, named by its PNX ("p1a", "p2b", ...), and the Pokémon in it. */
public class ActiveBattlePokemon {
    private final String pnx;
    private BattlePokemon battlePokemon;

    public ActiveBattlePokemon(String pnx) {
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

    /** No illusion is simulated. */
    public void setIllusion(BattlePokemon illusion) {
    }

    /** Where the Pokémon is sent out; nothing here moves it, so the position is not kept. */
    public void setPosition(Pair<ServerLevel, Vec3> position) {
    }
}
