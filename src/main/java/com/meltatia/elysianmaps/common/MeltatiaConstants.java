/*
 * Holds the mod's id, display name, version and network protocol strings as public constants in a
 * class that cannot be instantiated.
 */
package com.meltatia.elysianmaps.common;

public final class MeltatiaConstants {
    public static final String MOD_ID = "elysianmaps";
    public static final String MOD_NAME = "MeltatiaMaps";
    public static final String VERSION = "1.0.8";
    public static final String NETWORK_PROTOCOL = "1";

    private MeltatiaConstants() {
    }
}
