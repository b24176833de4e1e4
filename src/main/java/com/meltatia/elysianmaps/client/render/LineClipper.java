/*
 * Clips a line segment to an axis-aligned rectangle with the parametric Liang–Barsky method,
 * returning the visible part or empty when none lies inside.
 */
package com.meltatia.elysianmaps.client.render;

import java.util.Optional;

final class LineClipper {
	private LineClipper() {
	}

	static Optional<Segment> clip(double x1, double y1, double x2, double y2, double left, double top, double right, double bottom) {
		if (!Double.isFinite(x1) || !Double.isFinite(y1) || !Double.isFinite(x2) || !Double.isFinite(y2)) {
			return Optional.empty();
		}

		double dx = x2 - x1;
		double dy = y2 - y1;
		double start = 0.0D;
		double end = 1.0D;
		// Pairs are the left, right, top and bottom edges, and a point at t is inside an edge when
		// q - t*p >= 0.
		double[] p = new double[] {-dx, dx, -dy, dy};
		double[] q = new double[] {x1 - left, right - x1, y1 - top, bottom - y1};

		for (int edge = 0; edge < p.length; edge++) {
			// A zero p means the segment is parallel to that edge, so a negative q puts it wholly
			// outside.
			if (p[edge] == 0.0D) {
				if (q[edge] < 0.0D) {
					return Optional.empty();
				}
				continue;
			}

			// For example, x from 0 to 10 with right 5 gives p=10 and q=5, so end becomes 0.5 and
			// the clipped x2 is 5.
			double ratio = q[edge] / p[edge];
			if (p[edge] < 0.0D) {
				start = Math.max(start, ratio);
			} else {
				end = Math.min(end, ratio);
			}

			if (start > end) {
				return Optional.empty();
			}
		}

		return Optional.of(new Segment(x1 + start * dx, y1 + start * dy, x1 + end * dx, y1 + end * dy));
	}

	record Segment(double x1, double y1, double x2, double y2) {
	}
}
