// Stand-in for Minecraft's VertexConsumer (stubs/).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** A vertex position, taken through the matrix. */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** Ends the vertex. */
    void m_5752_();
}
