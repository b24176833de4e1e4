// Stand-in for Minecraft's RenderType (stubs/): the one type the mod draws with, quads.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType GUI = new RenderType();

    private RenderType() {
    }

    /** Each four vertices fill a quad. */
    public static RenderType m_285907_() {
        return GUI;
    }
}
