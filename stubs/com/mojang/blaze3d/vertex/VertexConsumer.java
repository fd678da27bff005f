// Stand-in for Minecraft 1.21.1 rendering (com.mojang.blaze3d), written from this mod's calls: nothing is drawn.
package com.mojang.blaze3d.vertex;

/** Where vertices go; the stand-in takes none. */
public interface VertexConsumer {
}
