// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.model.geom;

/** A baked part of a model; no geometry is kept, as nothing is drawn. */
public class ModelPart {
}
