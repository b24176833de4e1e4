// Stand-in for Minecraft's Font (stubs/): a java.awt font of 8 GUI pixels on lines 9 high.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    public final int f_92710_ = 9;
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontRenderContext context = new FontRenderContext(null, false, false);

    /** Width in GUI pixels. */
    public int m_92895_(String text) {
        return (int) Math.ceil(awt.getStringBounds(text, context).getWidth());
    }

    int ascent(String text) {
        return Math.round(awt.getLineMetrics(text, context).getAscent());
    }
}
