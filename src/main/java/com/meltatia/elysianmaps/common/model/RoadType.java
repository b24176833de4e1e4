/*
 * Road categories, each fixing a minimum zoom level, a line width, a fill color and a border
 * color, read through plain accessors.
 */
package com.meltatia.elysianmaps.common.model;

public enum RoadType {
    /**
     * From MAIN to OFFROAD the zoom threshold rises and the width shrinks: 0/5, 1/3, then 2/1.
     */
    MAIN(0, 5, -1787352, -9211021),
    SIDE(1, 3, -3750202, -12632257),
    OFFROAD(2, 1, -7644629, 0);

    private final int minimumZoomLevel;
    private final int lineWidth;
    private final int color;
    private final int borderColor;

    RoadType(int minimumZoomLevel, int lineWidth, int color, int borderColor) {
        this.minimumZoomLevel = minimumZoomLevel;
        this.lineWidth = lineWidth;
        this.color = color;
        this.borderColor = borderColor;
    }

    public int minimumZoomLevel() {
        return minimumZoomLevel;
    }

    public int lineWidth() {
        return lineWidth;
    }

    public int color() {
        return color;
    }

    public int borderColor() {
        return borderColor;
    }
}
