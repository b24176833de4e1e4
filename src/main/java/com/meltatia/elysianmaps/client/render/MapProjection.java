/*
 * Maps between block coordinates and screen pixels as an immutable record: a center block, a scale
 * in pixels per block, the screen point that center lands on, and a clip viewport. forScreen
 * starts from the player position and switches to the view from XaeroMapView.read when there is
 * one. The other methods convert points and chunks both ways and derive a coarse zoom level, and
 * stabilized() moves block 0 onto a whole pixel.
 */
package com.meltatia.elysianmaps.client.render;

import com.meltatia.elysianmaps.client.xaero.XaeroMapView;
import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.RoadPoint;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public record MapProjection(
		String dimension,
		double centerBlockX,
		double centerBlockZ,
		double pixelsPerBlock,
		double centerScreenX,
		double centerScreenY,
		int left,
		int top,
		int right,
		int bottom
) {
	public static MapProjection forScreen(Screen screen, Minecraft minecraft) {
		ClientLevel level = minecraft == null ? null : minecraft.f_91073_;
		LocalPlayer player = minecraft == null ? null : minecraft.f_91074_;
		// With no level the dimension falls back to the overworld, and with no player the center
		// falls back to block 0,0.
		String dimension = level == null ? "minecraft:overworld" : level.m_46472_().m_135782_().toString();
		double centerX = player == null ? 0.0D : player.m_20185_();
		double centerZ = player == null ? 0.0D : player.m_20189_();
		double scale = 0.5D;
		double screenCenterX = screen.f_96543_ / 2.0D;
		double screenCenterY = screen.f_96544_ / 2.0D;

		Optional<XaeroMapView.View> xaeroView = XaeroMapView.read(screen);
		if (xaeroView.isPresent()) {
			XaeroMapView.View view = xaeroView.get();
			// A blank dimension from the view keeps the level's dimension.
			dimension = view.dimension().isBlank() ? dimension : view.dimension();
			centerX = view.centerBlockX();
			centerZ = view.centerBlockZ();
			scale = view.pixelsPerBlock();
			// Without a window the screen center stays at half of the screen's size fields.
			if (minecraft != null && minecraft.m_91268_() != null) {
				double guiScale = minecraft.m_91268_().m_85449_();
				screenCenterX = framebufferCenter(minecraft.m_91268_().m_85443_(), guiScale);
				screenCenterY = framebufferCenter(minecraft.m_91268_().m_85444_(), guiScale);
			}
		}

		// The viewport always starts at 0,0 and ends at the screen's size fields.
		return new MapProjection(dimension, centerX, centerZ, scale, screenCenterX, screenCenterY, 0, 0, screen.f_96543_, screen.f_96544_);
	}

	/**
	 * Left and top are inclusive and right and bottom are exclusive.
	 */
	public boolean contains(double x, double y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public MapProjection withViewport(int left, int top, int right, int bottom) {
		return new MapProjection(dimension, centerBlockX, centerBlockZ, pixelsPerBlock, centerScreenX, centerScreenY, left, top, right, bottom);
	}

	public Stabilized stabilized() {
		// If block 0 sits at x 100.3, originX is 0.3, so the shifted projection draws block 0 at
		// 100.0 and returns 0.3 as the offset.
		double originX = fractionalPixel(screenXForBlock(0.0D));
		double originY = fractionalPixel(screenYForBlock(0.0D));
		return new Stabilized(
				new MapProjection(
						dimension,
						centerBlockX,
						centerBlockZ,
						pixelsPerBlock,
						centerScreenX - originX,
						centerScreenY - originY,
						left,
						top,
						right,
						bottom
				),
				originX,
				originY
		);
	}

	public int xForBlock(double blockX) {
		return (int) Math.round(screenXForBlock(blockX));
	}

	public int yForBlock(double blockZ) {
		return (int) Math.round(screenYForBlock(blockZ));
	}

	/**
	 * With center block 100, scale 0.5 and screen center 200, block 120 maps to (120-100)*0.5+200
	 * = 210.
	 */
	public double screenXForBlock(double blockX) {
		return (blockX - centerBlockX) * pixelsPerBlock + centerScreenX;
	}

	public double screenYForBlock(double blockZ) {
		return (blockZ - centerBlockZ) * pixelsPerBlock + centerScreenY;
	}

	/**
	 * Inverts screenXForBlock and screenYForBlock.
	 */
	public RoadPoint pointAt(double mouseX, double mouseY) {
		double blockX = centerBlockX + (mouseX - centerScreenX) / pixelsPerBlock;
		double blockZ = centerBlockZ + (mouseY - centerScreenY) / pixelsPerBlock;
		return new RoadPoint(blockX, blockZ);
	}

	public ChunkKey chunkAt(double mouseX, double mouseY) {
		RoadPoint point = pointAt(mouseX, mouseY);
		// Flooring before the arithmetic shift keeps negative blocks correct, so block -1.5 floors
		// to -2 and -2 >> 4 gives chunk -1.
		return new ChunkKey(dimension, (int) Math.floor(point.blockX()) >> 4, (int) Math.floor(point.blockZ()) >> 4);
	}

	public Rect chunkRect(ChunkKey chunk) {
		// Flooring the start and ceiling the end widen the rectangle outward so chunk edges are
		// not cut short.
		int x1 = (int) Math.floor(screenXForBlock(chunk.chunkX() * 16.0D));
		int y1 = (int) Math.floor(screenYForBlock(chunk.chunkZ() * 16.0D));
		int x2 = (int) Math.ceil(screenXForBlock(chunk.chunkX() * 16.0D + 16.0D));
		int y2 = (int) Math.ceil(screenYForBlock(chunk.chunkZ() * 16.0D + 16.0D));
		// At least one pixel per side, so a chunk still shows at scale 0.05, where it would span
		// only 0.8 pixels.
		x2 = Math.max(x1 + 1, x2);
		y2 = Math.max(y1 + 1, y2);
		return new Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	public int zoomLevel() {
		// The default scale of 0.5 falls in level 1.
		if (pixelsPerBlock < 0.35D) {
			return 0;
		}
		if (pixelsPerBlock < 0.8D) {
			return 1;
		}
		return 2;
	}

	/**
	 * Converts a framebuffer size to GUI units, so 1920 at scale 2 gives 480, and invalid sizes or
	 * scales give 0.
	 */
	static double framebufferCenter(int framebufferSize, double guiScale) {
		if (framebufferSize <= 0 || !Double.isFinite(guiScale) || guiScale <= 0.0D) {
			return 0.0D;
		}
		return framebufferSize / (2.0D * guiScale);
	}

	/**
	 * Returns the fraction in [0, 1); non-finite input returns 0, which leaves the projection
	 * unshifted.
	 */
	private static double fractionalPixel(double value) {
		if (!Double.isFinite(value)) {
			return 0.0D;
		}
		return value - Math.floor(value);
	}

	public record Stabilized(MapProjection projection, double offsetX, double offsetY) {
	}
}
