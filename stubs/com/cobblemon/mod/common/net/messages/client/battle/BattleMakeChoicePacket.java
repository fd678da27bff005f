// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;

/** Tells a player's client to choose its actions. */
public class BattleMakeChoicePacket implements NetworkPacket {
    // host side (stand-in only): the packet as text, for the host to print
    @Override
    public String toString() {
        return "BattleMakeChoicePacket[]";
    }
}
