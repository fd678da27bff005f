// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.network.syncher;

/** Names one synced value of an entity. */
public class EntityDataAccessor<T> {
}
