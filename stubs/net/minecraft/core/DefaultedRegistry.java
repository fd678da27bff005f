// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.core;

/** A registry whose get/getKey answer a default entry for unknown ids or values. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
