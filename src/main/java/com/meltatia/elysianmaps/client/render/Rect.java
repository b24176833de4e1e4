/*
 * An integer screen rectangle: visible() tests for positive area, and clamp() intersects it with a
 * projection's viewport, which can yield a non-visible result.
 */
package com.meltatia.elysianmaps.client.render;

public record Rect(int left, int top, int right, int bottom) {
	public boolean visible() {
		return right > left && bottom > top;
	}

	public Rect clamp(MapProjection projection) {
		return new Rect(
				Math.max(left, projection.left()),
				Math.max(top, projection.top()),
				Math.min(right, projection.right()),
				Math.min(bottom, projection.bottom())
		);
	}
}
