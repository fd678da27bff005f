// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.damagesource;

/**
 * Unlike Minecraft's, it carries no damage type or attacker.
 */
public class DamageSource {
}
