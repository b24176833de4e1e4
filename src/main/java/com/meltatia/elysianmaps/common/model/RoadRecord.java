/*
 * A drawn road in one dimension: its owner, its type, whether it is curved, its points and when it
 * was last updated.
 */
package com.meltatia.elysianmaps.common.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record RoadRecord(UUID id, String dimension, RoadOwnerType ownerType, String ownerId, String ownerName, RoadType type, boolean curved, List<RoadPoint> points, Instant updatedAt) {
    public RoadRecord {
        // A null id or timestamp is filled in fresh, so two records built from the same null
        // inputs are not equal.
        id = id == null ? UUID.randomUUID() : id;
        dimension = dimension == null ? "minecraft:overworld" : dimension;
        ownerType = ownerType == null ? RoadOwnerType.NATION : ownerType;
        ownerId = ownerId == null ? "" : ownerId;
        ownerName = ownerName == null || ownerName.isBlank() ? ownerId : ownerName;
        type = type == null ? RoadType.MAIN : type;
        points = List.copyOf(points == null ? List.of() : points);
        updatedAt = updatedAt == null ? Instant.now() : updatedAt;
    }
}
