// Stand-in for Minecraft's KeyMapping (stubs/): a named key in a category of the Controls screen.
package net.minecraft.client;

public class KeyMapping {
    public final String name;
    public final int keyCode;
    public final String category;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Whether a pressed key is this mapping's key. */
    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }
}
