// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;

/** Shows a new health (absolute or as a share of the maximum) for the Pokémon in slot pnx. */
public class BattleHealthChangePacket implements NetworkPacket {
    private final String pnx;
    private final float newHealth;
    private final Float newMaxHealth;

    public BattleHealthChangePacket(String pnx, float newHealth, Float newMaxHealth) {
        this.pnx = pnx;
        this.newHealth = newHealth;
        this.newMaxHealth = newMaxHealth;
    }

    public String getPnx() {
        return pnx;
    }

    public float getNewHealth() {
        return newHealth;
    }

}
