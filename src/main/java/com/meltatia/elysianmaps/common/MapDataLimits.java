/*
 * Holds fixed upper bounds on counts of claim edits, road edits, edit results and road points, and
 * on the size of an absolute coordinate, in a class that cannot be instantiated.
 */
package com.meltatia.elysianmaps.common;

/** Shared bounds for numeric map data. */
public final class MapDataLimits {
    public static final int MAX_CLAIM_EDITS = 4_096;
    public static final int MAX_ROAD_EDITS = 64;
    public static final int MAX_EDIT_RESULTS = 4_096;
    public static final int MAX_ROAD_POINTS = 256;
    public static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0D;

    private MapDataLimits() {
    }
}
