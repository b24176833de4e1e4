// Stand-in for Xaero's World Map screen (stubs/): a plain background with a chunk grid for its camera
// and scale, and a line of text for each settings flag that is on. A left press pans it while held;
// scrolling zooms.
package xaero.map.gui;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.WorldMap;

public class GuiMap extends Screen {
    /** The block at the centre of the screen. */
    public double cameraX;
    public double cameraZ;
    /** Framebuffer pixels a block. */
    public double scale = 4.0D;
    /** The GUI scale. */
    public double screenScale;
    public ResourceKey<Level> lastViewedDimensionId;
    private boolean panning;
    private double panMouseX;
    private double panMouseY;

    /** Opens at the player's position and dimension. */
    public GuiMap() {
        super(Component.m_237113_("World Map"));
        Minecraft minecraft = Minecraft.m_91087_();
        cameraX = minecraft.f_91074_.m_20185_();
        cameraZ = minecraft.f_91074_.m_20189_();
        screenScale = minecraft.m_91268_().m_85449_();
        lastViewedDimensionId = minecraft.f_91073_.m_46472_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double pixelsPerBlock = scale / screenScale;
        if (panning) {
            cameraX -= (mouseX - panMouseX) / pixelsPerBlock;
            cameraZ -= (mouseY - panMouseY) / pixelsPerBlock;
            panMouseX = mouseX;
            panMouseY = mouseY;
        }
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF29322B);
        double left = cameraX - f_96543_ / 2.0D / pixelsPerBlock;
        double top = cameraZ - f_96544_ / 2.0D / pixelsPerBlock;
        for (double block = Math.ceil(left / 16.0D) * 16.0D; (block - left) * pixelsPerBlock < f_96543_; block += 16.0D) {
            int x = (int) ((block - left) * pixelsPerBlock);
            graphics.m_280509_(x, 0, x + 1, f_96544_, 0xFF37423A);
        }
        for (double block = Math.ceil(top / 16.0D) * 16.0D; (block - top) * pixelsPerBlock < f_96544_; block += 16.0D) {
            int y = (int) ((block - top) * pixelsPerBlock);
            graphics.m_280509_(0, y, f_96543_, y + 1, 0xFF37423A);
        }
        int line = 0;
        for (Field flag : WorldMap.Settings.class.getDeclaredFields()) {
            try {
                if (flag.getBoolean(WorldMap.settings)) {
                    // For each flag that is on, this stub draws only the setting's field name,
                    // while Xaero's World Map shows the information itself, such as the
                    // coordinates under the cursor or the biome being hovered.
                    graphics.m_280137_(f_96547_, flag.getName(), f_96543_ / 2, 40 + 10 * line++, 0xFFFFFF55);
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        panning = true;
        panMouseX = mouseX;
        panMouseY = mouseY;
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && panning) {
            panning = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scale = delta > 0 ? scale * 2.0D : scale / 2.0D;
        return true;
    }
}
