// Stand-in for Minecraft 1.21.1 rendering (com.mojang.blaze3d), written from this mod's calls: nothing is drawn.
package com.mojang.blaze3d.vertex;

/** The transform stack handed to renderers; the stand-in keeps only the push/pop depth. */
public class PoseStack {
    private int depth;
    private final Pose pose = new Pose();

    /** The current transform. */
    public static final class Pose {
    }

    public Pose last() {
        return pose;
    }

    public void pushPose() {
        depth++;
    }

    public void popPose() {
        if (depth == 0) {
            throw new IllegalStateException("popPose without pushPose");
        }
        depth--;
    }

    public void translate(double x, double y, double z) {
    }

    public void scale(float x, float y, float z) {
    }
}
