// Stand-in for Minecraft 1.20.1's PoseStack: a stack of 2D poses, each an x/y offset and x/y scale.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PoseStack {
    private final Deque<float[]> saved = new ArrayDeque<>();
    /** The current pose: x offset, y offset, x scale, y scale. A point p lands at offset + scale * p. */
    private float[] pose = {0, 0, 1, 1};

    /** pushPose */
    public void m_85836_() {
        saved.push(pose.clone());
    }

    /** popPose */
    public void m_85849_() {
        if (saved.isEmpty()) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        pose = saved.pop();
    }

    /** translate, in the current (scaled) space; z only orders drawing and is ignored. */
    public void m_252880_(float x, float y, float z) {
        pose[0] += pose[2] * x;
        pose[1] += pose[3] * y;
    }

    /** scale; z is ignored. */
    public void m_85841_(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public float mapX(float x) {
        return pose[0] + pose[2] * x;
    }

    public float mapY(float y) {
        return pose[1] + pose[3] * y;
    }

    public float scaleX() {
        return pose[2];
    }

    public float scaleY() {
        return pose[3];
    }

    /** Pushes not yet popped. */
    public int depth() {
        return saved.size();
    }
}
