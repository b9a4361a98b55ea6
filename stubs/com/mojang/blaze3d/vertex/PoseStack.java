// Stand-in for the host's com.mojang.blaze3d.vertex.PoseStack (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    public void pushPose() { stack.push(new AffineTransform(stack.peek())); }
    public void popPose() { stack.pop(); }

    /**
     * z is dropped, and mulPose keeps only the turn within the x-y plane, unlike Minecraft's 3D
     * matrices.
     */
    public void translate(double x, double y, double z) { stack.peek().translate(x, y); }
    public void translate(float x, float y, float z) { translate((double) x, y, z); }
    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }

    public void mulPose(Quaternionf rotation) {
        Vector3f xAxis = rotation.transform(new Vector3f(1f, 0f, 0f));
        stack.peek().rotate(Math.atan2(xAxis.y, xAxis.x));
    }

    public AffineTransform transform() { return stack.peek(); }
}
