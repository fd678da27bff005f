// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's model, built from baked parts. */
public abstract class EntityModel<T extends Entity> {
}
