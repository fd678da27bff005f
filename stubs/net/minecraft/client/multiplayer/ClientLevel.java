// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    // host side (stand-in only): the client's view of a dimension
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
