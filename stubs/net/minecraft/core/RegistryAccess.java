// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.core;

/** Access to the dynamic registries; the stand-in carries none, it is only handed along. */
public interface RegistryAccess {
    Frozen EMPTY = new Frozen() {};

    interface Frozen extends RegistryAccess {}
}
