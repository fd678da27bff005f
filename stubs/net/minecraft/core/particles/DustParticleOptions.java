// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 channels) and a size. */
public class DustParticleOptions implements ParticleOptions {
    /**
     * The colour and scale are discarded here.
     */
    public DustParticleOptions(Vector3f color, float scale) {
    }
}
