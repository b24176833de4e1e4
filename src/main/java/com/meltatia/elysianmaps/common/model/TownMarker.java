/*
 * A town's map pin: its names, owning nation, dimension, block position, capital flag and color.
 */
package com.meltatia.elysianmaps.common.model;

public record TownMarker(String id, String name, String nationId, String nationName, String dimension, int blockX, int blockY, int blockZ, boolean capital, int color) {
    public TownMarker {
        id = id == null ? "" : id;
        // A null or blank name falls back to the id.
        name = name == null || name.isBlank() ? id : name;
        nationId = nationId == null ? "" : nationId;
        nationName = nationName == null ? "" : nationName;
        dimension = dimension == null ? "minecraft:overworld" : dimension;
    }
}
