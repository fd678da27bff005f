// Stand-in for Minecraft 1.21.1 rendering (com.mojang.blaze3d), written from this mod's calls: nothing is drawn.
package com.mojang.blaze3d.vertex;

/** The transform stack handed to renderers; nothing is drawn, so no transform is kept. */
public class PoseStack {
    private final Pose pose = new Pose();

    /** The current transform. */
    public static final class Pose {
    }

    public Pose last() {
        return pose;
    }
}
