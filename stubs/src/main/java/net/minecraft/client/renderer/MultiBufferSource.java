// Stand-in for Minecraft's MultiBufferSource: hands out a vertex sink per render type; batches end without drawing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() { };

        @Override
        public VertexConsumer m_6299_(RenderType type) { return DISCARD; }

        // endBatch of one type
        public void m_109912_(RenderType type) { }

        // endBatch of all types
        public void m_109911_() { }
    }
}
