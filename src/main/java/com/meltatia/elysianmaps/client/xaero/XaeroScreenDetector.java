package com.meltatia.elysianmaps.client.xaero;

import net.minecraft.client.gui.screens.Screen;

/** Identifies the Xaero map GUI without reading Xaero map state. */
public final class XaeroScreenDetector {
    private XaeroScreenDetector() {
    }

    /**
     * Uses the same class test as isSupported and reads no field values.
     */
    public static boolean isXaeroMapScreen(Screen screen) {
        return XaeroMapView.isSupported(screen);
    }
}
