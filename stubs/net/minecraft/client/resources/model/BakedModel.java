// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.resources.model;

/** A model ready to draw; the stand-in's models carry no quads. */
public interface BakedModel {
}
