// Stand-in for the host's own part (stubs/), what FML and the game do around the mod: loading it from
// META-INF/mods.toml, drawing frames, and delivering the mouse and keys to the open screen.
package standin;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class Host {
    /** The key mappings registered with the game, as its Controls screen lists them. */
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static double mouseX;
    private static double mouseY;

    private Host() {
    }

    /**
     * Reads the modId from META-INF/mods.toml and constructs the @Mod class that carries it, then posts
     * RegisterKeyMappingsEvent on the mod's event bus.
     */
    public static Object loadMod() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL modsToml = loader.getResource("META-INF/mods.toml");
        String toml;
        try (InputStream in = modsToml.openStream()) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher modId = Pattern.compile("(?m)^modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        if (!modId.find()) {
            throw new IllegalStateException("mods.toml names no modId");
        }
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            Mod mod = Class.forName(name, false, loader).getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId.group(1))) {
                Object instance = Class.forName(name, true, loader).getConstructor().newInstance();
                FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
                return instance;
            }
        }
        throw new IllegalStateException("No @Mod class carries the id " + modId.group(1));
    }

    /** Draws the open screen, then posts ScreenEvent.Render.Post for it, into one image. */
    public static Frame frame() {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        BufferedImage image = new BufferedImage(window.m_85443_(), window.m_85444_(), BufferedImage.TYPE_INT_RGB);
        GuiGraphics graphics = new GuiGraphics(image, window.m_85449_());
        Screen screen = minecraft.f_91080_;
        screen.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, (int) mouseX, (int) mouseY));
        return new Frame(image, List.copyOf(graphics.drawnText()), window.m_85449_());
    }

    /** A press reaches the screen unless a ScreenEvent.MouseButtonPressed.Pre subscriber cancels it. */
    public static void press(double x, double y, int button) {
        Screen screen = move(x, y);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) {
            screen.m_6375_(x, y, button);
        }
    }

    public static void drag(double x, double y, int button) {
        double dragX = x - mouseX;
        double dragY = y - mouseY;
        Screen screen = move(x, y);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, x, y, button))) {
            screen.m_7979_(x, y, button, dragX, dragY);
        }
    }

    public static void release(double x, double y, int button) {
        move(x, y).m_6348_(x, y, button);
    }

    public static void click(double x, double y) {
        press(x, y, 0);
        release(x, y, 0);
    }

    public static void scroll(double x, double y, double delta) {
        move(x, y).m_6050_(x, y, delta);
    }

    /** A key press reaches the screen unless a ScreenEvent.KeyPressed.Pre subscriber cancels it. */
    public static void key(int keyCode) {
        Screen screen = move(mouseX, mouseY);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0))) {
            screen.m_7933_(keyCode, 0, 0);
        }
    }

    public static void escape() {
        Minecraft.m_91087_().f_91080_.m_7379_();
    }

    /** Moves the mouse and draws a frame there, as the game does between inputs; answers the open screen. */
    public static Screen move(double x, double y) {
        mouseX = x;
        mouseY = y;
        frame();
        return Minecraft.m_91087_().f_91080_;
    }

    /** A drawn frame, the text drawn into it, and the GUI scale it was drawn at. */
    public record Frame(BufferedImage image, List<String> text, double guiScale) {
        /** The RGB colour at a GUI pixel. */
        public int pixel(double x, double y) {
            return image.getRGB((int) ((x + 0.5D) * guiScale), (int) ((y + 0.5D) * guiScale)) & 0xFFFFFF;
        }

        public void savePng(Path file) throws IOException {
            Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(image, "png", file.toFile());
        }
    }
}
