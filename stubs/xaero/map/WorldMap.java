// Stand-in for Xaero's World Map mod class (stubs/): only its settings, whose flags the map screen shows.
package xaero.map;

public final class WorldMap {
    public static Settings settings = new Settings();

    private WorldMap() {
    }

    public static final class Settings {
        public boolean coordinates = true;
        public boolean hoveredBiome = true;
        public boolean displayZoom = true;
        public boolean displayCaveModeStart = true;
        public boolean debug = true;
    }
}
