// Stand-in for Minecraft's LocalPlayer (stubs/): a position and the chat lines it was shown.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final List<String> chat = new ArrayList<>();
    private final double x;
    private final double z;

    public LocalPlayer(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20189_() {
        return z;
    }

    /** Shows a chat line: kept, and printed. */
    public void m_5661_(Component message, boolean actionBar) {
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }
}
