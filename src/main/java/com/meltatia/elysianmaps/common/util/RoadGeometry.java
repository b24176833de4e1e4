/*
 * Geometry helpers for roads stored as flat point lists, either straight polylines or chains of
 * quadratic curves. A curved list holds the start point followed by (end, control) pairs, so each
 * segment starts at the previous segment's end. The index helpers map a segment number into that
 * layout, and segmentPoints, splitSegmentAtMidpoint and sampledPath build on them. Results come
 * back as new unmodifiable lists, and the input list is left unchanged.
 */
package com.meltatia.elysianmaps.common.util;

import com.meltatia.elysianmaps.common.model.RoadPoint;

import java.util.ArrayList;
import java.util.List;

public final class RoadGeometry {
    private RoadGeometry() {
    }

    /**
     * A curved road is complete only with an odd count of at least 3, so every end has its
     * control: 5 points form two curves, while 4 leave a dangling end.
     */
    public static boolean isComplete(boolean curved, int pointCount) {
        return curved ? pointCount >= 3 && (pointCount & 1) == 1 : pointCount >= 2;
    }

    public static int curveSegmentCount(List<RoadPoint> points) {
        // Integer division drops a trailing end that has no control: 4 points give 1 segment and 5
        // give 2.
        return Math.max(0, (points.size() - 1) / 2);
    }

    public static int segmentCount(List<RoadPoint> points, boolean curved) {
        // The max keeps an empty straight list at zero instead of -1.
        return curved ? curveSegmentCount(points) : Math.max(0, points.size() - 1);
    }

    public static RoadPoint curveStart(List<RoadPoint> points, int segment) {
        // Segment 0 starts at the first point, and later segments start at the previous end, index
        // 2s-1; for example, segment 2 starts at index 3.
        return points.get(segment == 0 ? 0 : segment * 2 - 1);
    }

    public static RoadPoint curveEnd(List<RoadPoint> points, int segment) {
        return points.get(segment * 2 + 1);
    }

    public static RoadPoint curveControl(List<RoadPoint> points, int segment) {
        return points.get(segment * 2 + 2);
    }

    public static RoadPoint quadraticPoint(
        RoadPoint start,
        RoadPoint end,
        RoadPoint control,
        double time
    ) {
        double inverse = 1.0 - time;
        // Evaluates (1-t)^2 S + 2(1-t)t C + t^2 E on each axis, so t = 0 gives the start and t = 1
        // gives the end.
        return new RoadPoint(
            inverse * inverse * start.blockX()
                + 2.0 * inverse * time * control.blockX()
                + time * time * end.blockX(),
            inverse * inverse * start.blockZ()
                + 2.0 * inverse * time * control.blockZ()
                + time * time * end.blockZ()
        );
    }

    public static List<RoadPoint> segmentPoints(List<RoadPoint> points, boolean curved, int segment) {
        checkSegment(points, curved, segment);
        if (curved) {
            // Curved segments come back in the order start, end, control.
            return List.of(
                curveStart(points, segment),
                curveEnd(points, segment),
                curveControl(points, segment)
            );
        }
        return List.of(points.get(segment), points.get(segment + 1));
    }

    // Curved segments are halved at t = 0.5 by de Casteljau subdivision, giving
    // two quadratic pieces that each get their own control point.
    public static List<RoadPoint> splitSegmentAtMidpoint(
        List<RoadPoint> points,
        boolean curved,
        int segment
    ) {
        checkSegment(points, curved, segment);
        List<RoadPoint> result = new ArrayList<>(points);
        if (!curved) {
            // Inserting after the segment's first point turns segment s into segments s and s+1.
            result.add(segment + 1, midpoint(points.get(segment), points.get(segment + 1)));
            return List.copyOf(result);
        }

        RoadPoint start = curveStart(points, segment);
        RoadPoint end = curveEnd(points, segment);
        RoadPoint control = curveControl(points, segment);
        RoadPoint firstControl = midpoint(start, control);
        RoadPoint secondControl = midpoint(control, end);
        // Example: start (0,0), control (4,0) and end (4,4) give controls (2,0) and (4,2) and a
        // split point of (3,1), which matches quadraticPoint at t = 0.5.
        RoadPoint splitPoint = midpoint(firstControl, secondControl);
        int endIndex = segment * 2 + 1;
        int controlIndex = endIndex + 1;
        // The old end slot takes the split point and the control slot takes the first half's
        // control. The original end and the second control are then inserted as a new pair, so
        // later pairs shift by two and keep their layout.
        result.set(endIndex, splitPoint);
        result.set(controlIndex, firstControl);
        result.add(controlIndex + 1, end);
        result.add(controlIndex + 2, secondControl);
        return List.copyOf(result);
    }

    public static List<RoadPoint> sampledPath(
        List<RoadPoint> points,
        boolean curved,
        int samplesPerCurve
    ) {
        // Straight roads and curved lists too short for one curve are copied unchanged.
        if (!curved || points.size() < 3) {
            return List.copyOf(points);
        }
        int samples = Math.max(1, samplesPerCurve);
        List<RoadPoint> result = new ArrayList<>();
        result.add(points.get(0));
        int segmentCount = curveSegmentCount(points);
        for (int segment = 0; segment < segmentCount; segment++) {
            RoadPoint start = curveStart(points, segment);
            RoadPoint end = curveEnd(points, segment);
            RoadPoint control = curveControl(points, segment);
            // Starting at step 1 skips t = 0, because that point is already the previous segment's
            // end.
            for (int step = 1; step <= samples; step++) {
                result.add(quadraticPoint(start, end, control, (double) step / samples));
            }
        }
        // An even count means a trailing end has no control, so it is appended as a plain point.
        if ((points.size() & 1) == 0) {
            result.add(points.get(points.size() - 1));
        }
        return List.copyOf(result);
    }

    private static RoadPoint midpoint(RoadPoint first, RoadPoint second) {
        return new RoadPoint(
            (first.blockX() + second.blockX()) * 0.5,
            (first.blockZ() + second.blockZ()) * 0.5
        );
    }

    private static void checkSegment(List<RoadPoint> points, boolean curved, int segment) {
        int segmentCount = segmentCount(points, curved);
        // Valid segments run from 0 to count-1, so an empty road rejects every index.
        if (segment < 0 || segment >= segmentCount) {
            throw new IndexOutOfBoundsException(
                "Road segment " + segment + " is outside 0.." + (segmentCount - 1)
            );
        }
    }
}
