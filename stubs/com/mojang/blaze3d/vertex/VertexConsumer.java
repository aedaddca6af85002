// Stand-in for Blaze3D's VertexConsumer: each finished vertex (position through the pose, ARGB colour) is kept in its buffer's record.
package com.mojang.blaze3d.vertex;

import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VertexConsumer {
    public record Vertex(Vector3f pos, int argb) {}
    private final List<Vertex> sink;
    private Vector3f pos;
    private int argb;

    public VertexConsumer(List<Vertex> sink) { this.sink = sink; }
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { pos = pose.transformPosition(x, y, z, new Vector3f()); return this; }
    public VertexConsumer m_85950_(float r, float g, float b, float a) { argb = c(a) << 24 | c(r) << 16 | c(g) << 8 | c(b); return this; }
    public void m_5752_() { sink.add(new Vertex(pos, argb)); }
    private static int c(float f) { return Math.round(f * 255) & 0xFF; }
}
