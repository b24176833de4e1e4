/*
 * Outcome of a road edit batch: ids of saved roads, ids of deleted roads and rejections, each
 * copied into an unmodifiable list.
 */
package com.meltatia.elysianmaps.common.model;

import java.util.List;
import java.util.UUID;

public record RoadEditResult(List<UUID> savedRoads, List<UUID> deletedRoads, List<EditRejection> rejected) {
    public RoadEditResult {
        savedRoads = List.copyOf(savedRoads == null ? List.of() : savedRoads);
        deletedRoads = List.copyOf(deletedRoads == null ? List.of() : deletedRoads);
        rejected = List.copyOf(rejected == null ? List.of() : rejected);
    }

    public boolean success() {
        // Any rejection means failure, whatever was saved or deleted.
        return rejected.isEmpty();
    }
}
