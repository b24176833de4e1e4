/*
 * Full map state at one moment: nations, claims, town markers and roads, each held as an
 * unmodifiable copy.
 */
package com.meltatia.elysianmaps.common.model;

import java.time.Instant;
import java.util.List;

public record MapSnapshot(Instant generatedAt, List<NationInfo> nations, List<ClaimRecord> claims, List<TownMarker> towns, List<RoadRecord> roads) {
    public MapSnapshot {
        // A null timestamp becomes the epoch, the same value that empty() uses.
        generatedAt = generatedAt == null ? Instant.EPOCH : generatedAt;
        nations = List.copyOf(nations == null ? List.of() : nations);
        claims = List.copyOf(claims == null ? List.of() : claims);
        towns = List.copyOf(towns == null ? List.of() : towns);
        roads = List.copyOf(roads == null ? List.of() : roads);
    }

    public static MapSnapshot empty() {
        return new MapSnapshot(Instant.EPOCH, List.of(), List.of(), List.of(), List.of());
    }
}
