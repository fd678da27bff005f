// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;

/** Shows a new health (absolute or as a share of the maximum) for the Pokémon in slot pnx. */
public class BattleHealthChangePacket implements NetworkPacket {
    private final String pnx;
    private final float newHealth;

    /**
     * newMaxHealth is dropped here, while Cobblemon's packet carries it to the client.
     */
    public BattleHealthChangePacket(String pnx, float newHealth, Float newMaxHealth) {
        this.pnx = pnx;
        this.newHealth = newHealth;
    }

    public float getNewHealth() {
        return newHealth;
    }

    // host side (stand-in only): the packet as text, for the host to print
    @Override
    public String toString() {
        return "BattleHealthChangePacket[pnx=" + pnx + ", newHealth=" + newHealth + "]";
    }
}
