package example;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import standin.Host;
import standin.StandInServer;

import xaero.map.gui.GuiMap;

/**
 * Does the host's part: loads the mod from META-INF/mods.toml, starts the stand-in server on a world
 * file, joins as a player of one of its nations, opens the world map at the player and saves a frame.
 * Arguments: the world file (example/world.json) and the nation's id (aurora).
 */
public final class MeltatiaMapsExample {
    public static void main(String[] args) throws Exception {
        Path worldFile = Path.of(args.length > 0 ? args[0] : "example/world.json");
        String nationId = args.length > 1 ? args[1] : "aurora";
        Host.loadMod();
        new StandInServer(worldFile, "1").join(nationId);
        Minecraft.m_91087_().m_91152_(new GuiMap());
        Path frame = Path.of("target", "meltatia-map.png");
        Host.frame().savePng(frame);
        System.out.println("Saved " + frame.toAbsolutePath());
    }
}
