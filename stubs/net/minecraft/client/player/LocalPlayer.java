// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The client's own player; its yaw and pitch are the camera's. */
public class LocalPlayer extends Player {
    // host side (stand-in only)
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
