// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.network.syncher;

/** An entity's values synced to clients; there are no clients here, so nothing is kept. */
public class SynchedEntityData {
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
    }
}
