// Stand-in for Minecraft's Checkbox (stubs/): pressing flips it; it draws box, tick and label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        selected = !selected;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        // Drawn as plain filled squares with a smaller white square as the tick, where Minecraft
        // draws checkbox textures.
        graphics.m_280509_(x, y, x + f_93619_, y + f_93619_, 0xFFA0A0A0);
        graphics.m_280509_(x + 1, y + 1, x + f_93619_ - 1, y + f_93619_ - 1, 0xFF000000);
        if (selected) {
            graphics.m_280509_(x + 5, y + 5, x + f_93619_ - 5, y + f_93619_ - 5, 0xFFFFFFFF);
        }
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, m_6035_(), x + f_93619_ + 4, y + (f_93619_ - 8) / 2, 0xFFE0E0E0, false);
    }
}
