package com.meltatia.elysianmaps.common.util;

public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * The colour's RGB under the given alpha (0 to 255); the colour's own alpha is dropped.
     */
    public static int withAlpha(int color, int alpha) {
        return (alpha & 0xff) << 24 | (color & 0x00ffffff);
    }
}
