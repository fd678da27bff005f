// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    /**
     * Nothing is uploaded here, unlike in the game.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }
}
