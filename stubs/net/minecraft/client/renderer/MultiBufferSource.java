// Stand-in for Minecraft's MultiBufferSource: hands out vertex consumers; the BufferSource keeps the frame's vertices as a record.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        public final List<VertexConsumer.Vertex> vertices = new ArrayList<>();
        public VertexConsumer m_6299_(RenderType type) { return new VertexConsumer(vertices); }
    }
}
