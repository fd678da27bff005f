// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.net;

/** A packet that the battle sends to its actors' clients. */
public interface NetworkPacket {
}
