/*
 * One road vertex in block x and z coordinates, where fractional positions are allowed.
 */
package com.meltatia.elysianmaps.common.model;

public record RoadPoint(double blockX, double blockZ) {
}
