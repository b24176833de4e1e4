// Stand-in for Minecraft's GuiGraphics (stubs/): draws into a java.awt image at the GUI scale,
// through its pose stack.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new HashMap<>();

    private final Graphics2D graphics;
    private final PoseStack pose = new PoseStack();
    private final List<Quad> quads = new ArrayList<>();
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(BufferedImage image, double guiScale) {
        graphics = image.createGraphics();
        graphics.scale(guiScale, guiScale);
    }

    /** Every string drawn so far, in order. */
    public List<String> drawnText() {
        return drawnText;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fill(poseTransform().createTransformedShape(new Rectangle2D.Double(
                Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1))), color);
    }

    /** Clips to the rectangle, in GUI pixels. */
    public void m_280588_(int left, int top, int right, int bottom) {
        // Replaces any earlier clip instead of intersecting with it; Minecraft keeps a stack of
        // nested scissor areas.
        graphics.setClip(left, top, right - left, bottom - top);
    }

    public void m_280618_() {
        // Clears the whole clip, whereas Minecraft pops only the innermost scissor area.
        graphics.setClip(null);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            drawText(font, text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        }
        drawText(font, text, x, y, color);
        drawnText.add(text);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** A tooltip box beside the mouse. */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        int x = mouseX + 12;
        int y = mouseY - 12;
        int width = font.m_92895_(text.getString());
        // Draws a flat box with one top stripe and never moves it to stay on screen, as
        // Minecraft's tooltip positioner does.
        m_280509_(x - 3, y - 3, x + width + 3, y + font.f_92710_ + 2, 0xF0100010);
        m_280509_(x - 3, y - 3, x + width + 3, y - 2, 0xFF5000FF);
        m_280056_(font, text.getString(), x, y, 0xFFFFFFFF, true);
    }

    /** Draws the (u, v, uWidth, vHeight) part of the texture into (x, y, width, height), tinted by the shader colour. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage image = TEXTURES.computeIfAbsent(texture, GuiGraphics::readTexture);
        double scaleX = (double) image.getWidth() / textureWidth;
        double scaleY = (double) image.getHeight() / textureHeight;
        BufferedImage part = image.getSubimage((int) (u * scaleX), (int) (v * scaleY),
                (int) (uWidth * scaleX), (int) (vHeight * scaleY));
        float[] tint = RenderSystem.getShaderColor();
        BufferedImage tinted = new RescaleOp(tint, new float[4], null).filter(part, null);
        AffineTransform saved = graphics.getTransform();
        graphics.transform(poseTransform());
        graphics.drawImage(tinted, x, y, width, height, null);
        graphics.setTransform(saved);
    }

    /** Quads of vertices already taken through their matrix; drawn at m_280262_. */
    public MultiBufferSource m_280091_() {
        // The render type is ignored, and every four ended vertices become one filled quad in the
        // last colour set. Minecraft, by contrast, keeps a colour per vertex and follows the
        // render type's mode.
        return type -> new QuadConsumer();
    }

    public void m_280262_() {
        for (Quad quad : quads) {
            fill(quad.shape(), quad.color());
        }
        quads.clear();
    }

    private AffineTransform poseTransform() {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Only the 2D part of the matrix is kept, so z and perspective terms have no effect in
        // this stub.
        return new AffineTransform(matrix.m00(), matrix.m01(), matrix.m10(), matrix.m11(), matrix.m30(), matrix.m31());
    }

    private void fill(Shape shape, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fill(shape);
    }

    private void drawText(Font font, String text, int x, int y, int color) {
        AffineTransform saved = graphics.getTransform();
        graphics.transform(poseTransform());
        graphics.setColor(new Color(color, true));
        graphics.setFont(font.awt);
        graphics.drawString(text, x, y + font.ascent(text));
        graphics.setTransform(saved);
    }

    private static BufferedImage readTexture(ResourceLocation texture) {
        String path = "assets/" + texture.namespace() + "/" + texture.path();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                // A missing texture throws here, where Minecraft's texture manager falls back to
                // its missing-texture image.
                throw new IllegalStateException("Missing texture " + texture);
            }
            BufferedImage read = ImageIO.read(in);
            BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.createGraphics().drawImage(read, 0, 0, null);
            return argb;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private record Quad(Shape shape, int color) {
    }

    private final class QuadConsumer implements VertexConsumer {
        private final Path2D.Double path = new Path2D.Double();
        private int vertices;
        private int color;
        private float x;
        private float y;

        @Override
        public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
            Vector4f position = matrix.transform(new Vector4f(x, y, z, 1.0F));
            this.x = position.x;
            this.y = position.y;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public void m_5752_() {
            if (vertices % 4 == 0) {
                path.reset();
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            if (++vertices % 4 == 0) {
                path.closePath();
                quads.add(new Quad((Shape) path.clone(), color));
            }
        }
    }
}
