// Stand-in for Minecraft's AbstractButton (stubs/): a left click inside, active and visible, presses it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // No click sound is played in this stub, unlike Minecraft's AbstractButton.
        if (!f_93623_ || !f_93624_ || button != 0 || !inside(mouseX, mouseY)) {
            return false;
        }
        m_5691_();
        return true;
    }

    @Override
    public void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
