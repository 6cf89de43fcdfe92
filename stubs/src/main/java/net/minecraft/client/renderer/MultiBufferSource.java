// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.20.1): buffers text and shapes are drawn into; nothing is drawn.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        /** endBatch: flushes nothing. */
        public void m_109911_() {}
    }
}
