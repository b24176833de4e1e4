package com.meltatia.elysianmaps;

import com.meltatia.elysianmaps.client.ClientMapState;
import com.meltatia.elysianmaps.client.MeltatiaMapsClientMod;
import com.meltatia.elysianmaps.client.editor.ClientEditorState;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import standin.Host;
import standin.StandInServer;

import xaero.map.gui.GuiMap;

/**
 * The game as the example starts it: the mod loaded from mods.toml, the stand-in server on the
 * sample world, a player of Aurora joined and the world map open at block (0, 0), 2 GUI pixels a
 * block, on a 640 x 360 GUI.
 */
final class TestGame {
    // Map screen controls.
    static final double[] EDITOR = {19, 56};
    static final double[] LAYERS = {19, 76};
    static final double[] CLAIMS_LAYER = {45, 80};
    static final double[] TOWNS_LAYER = {45, 102};
    static final double[] ROADS_LAYER = {45, 124};
    // Editor controls.
    static final double[] NAVIGATE = {58, 69};
    static final double[] CLAIMS = {58, 95};
    static final double[] ROADS = {58, 121};
    static final double[] ADD = {474, 69};
    static final double[] REMOVE = {559, 69};
    static final double[] DRAW = ADD;
    static final double[] EDIT = REMOVE;
    static final double[] MAIN = {474, 111};
    static final double[] SIDE = {530, 111};
    static final double[] OFFROAD = {586, 111};
    static final double[] ADD_SEGMENT = MAIN;
    static final double[] DELETE_ROAD = {559, 111};
    static final double[] STRAIGHT = {474, 155};
    static final double[] CURVED = {559, 155};
    static final double[] FINISH = {540, 185};
    static final double[] UNDO = {40, 342};
    static final double[] REDO = {108, 342};
    static final double[] DISCARD = {526, 342};
    static final double[] SAVE = {598, 342};
    static final double[] EXIT = {586, 16};

    private TestGame() {
    }

    static StandInServer start() throws Exception {
        Host.loadMod();
        StandInServer server = new StandInServer(Path.of("example/world.json"), "1");
        server.join("aurora");
        Minecraft.m_91087_().m_91152_(new GuiMap());
        return server;
    }

    static void click(double[] control) {
        Host.click(control[0], control[1]);
    }

    /** Presses the key bound to the key mapping that the mod registered under that name. */
    static void key(String name) {
        Host.key(Host.KEY_MAPPINGS.stream().filter(mapping -> mapping.name.equals(name)).findFirst().orElseThrow().keyCode);
    }

    /** The GUI x of a block x, and the GUI y of a block z, at the starting view. */
    static double x(double blockX) {
        return 320 + 2 * blockX;
    }

    static double y(double blockZ) {
        return 180 + 2 * blockZ;
    }

    /** The GUI position of a chunk's centre at the starting view. */
    static double[] chunk(int chunkX, int chunkZ) {
        return new double[] {x(chunkX * 16 + 8), y(chunkZ * 16 + 8)};
    }

    static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    static List<String> chat() {
        return Minecraft.m_91087_().f_91074_.chat;
    }

    static ClientEditorState editor() {
        return modState("EDITOR_STATE");
    }

    static ClientMapState mapState() {
        return modState("MAP_STATE");
    }

    @SuppressWarnings("unchecked")
    private static <T> T modState(String name) {
        try {
            Field field = MeltatiaMapsClientMod.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    static boolean blue(int rgb) {
        return (rgb & 0xFF) > (rgb >> 16 & 0xFF) + 40;
    }

    static boolean green(int rgb) {
        return (rgb >> 8 & 0xFF) > (rgb >> 16 & 0xFF) + 40 && (rgb >> 8 & 0xFF) > (rgb & 0xFF) + 20;
    }

    /** Whether the colour stands within the square of the radius around a GUI point. */
    static boolean near(Host.Frame frame, double x, double y, int radius, int rgb) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (frame.pixel(x + dx, y + dy) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
