// Stand-in for Minecraft's Screen (stubs/): widgets drawn in order, and mouse input offered to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Keys fall to the interface default, so Escape closes nothing and no widget sees a key, unlike
 * Minecraft's Screen, which closes on Escape and passes keys to the focused widget.
 */
public class Screen implements GuiEventListener {
    public int f_96543_;
    public int f_96544_;
    public Font f_96547_;
    public final Component f_96539_;
    public Minecraft f_96541_;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener pressed;

    public Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called by Minecraft when the screen opens: drops the old widgets and runs m_7856_. */
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        renderables.clear();
        children.clear();
        pressed = null;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public <T extends GuiEventListener> T m_142416_(T widget) {
        if (widget instanceof AbstractWidget drawn) {
            renderables.add(drawn);
        }
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : renderables) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                pressed = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return pressed != null && pressed.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        GuiEventListener released = pressed;
        pressed = null;
        return released != null && released.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Every child is offered the scroll in turn, not only the one under the mouse as in
        // Minecraft.
        return children.stream().anyMatch(child -> child.m_6050_(mouseX, mouseY, delta));
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }
}
