// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
    private final int x;
    private final int z;

    public ChunkAccess(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
