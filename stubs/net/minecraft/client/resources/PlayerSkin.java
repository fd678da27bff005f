// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/** A player's skin; the stand-in keeps only its texture. */
public record PlayerSkin(ResourceLocation texture) {}
