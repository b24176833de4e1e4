/*
 * Holds the latest MapSnapshot with lookup tables built from it: claims grouped by chunk, and
 * towns and roads grouped by dimension string. update replaces the snapshot and rebuilds all three
 * tables while holding the object's lock, and every reader takes the same lock, so each read sees
 * tables that belong to one snapshot. The tables are unmodifiable maps of copied lists, so a
 * reference already handed out keeps its contents after a later update swaps in new tables.
 */
package com.meltatia.elysianmaps.client;

import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimRecord;
import com.meltatia.elysianmaps.common.model.MapSnapshot;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.TownMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ClientMapState
{
    private MapSnapshot snapshot = MapSnapshot.empty();
    private Map<ChunkKey, List<ClaimRecord>> claimsByChunk = Map.of();
    private Map<String, List<TownMarker>> townsByDimension = Map.of();
    private Map<String, List<RoadRecord>> roadsByDimension = Map.of();

    public synchronized void update(MapSnapshot snapshot)
    {
        this.snapshot = snapshot;
        this.claimsByChunk = groupClaims(snapshot.claims());
        this.townsByDimension = groupByDimension(snapshot.towns(), TownMarker::dimension);
        this.roadsByDimension = groupByDimension(snapshot.roads(), RoadRecord::dimension);
    }

    public synchronized MapSnapshot snapshot()
    {
        return snapshot;
    }

    public synchronized Map<ChunkKey, List<ClaimRecord>> claimsByChunk()
    {
        return claimsByChunk;
    }

    public synchronized List<TownMarker> townsInDimension(String dimension)
    {
        // A dimension with no entries yields an empty list, never null.
        return townsByDimension.getOrDefault(dimension, List.of());
    }

    public synchronized List<RoadRecord> roadsInDimension(String dimension)
    {
        return roadsByDimension.getOrDefault(dimension, List.of());
    }

    private Map<ChunkKey, List<ClaimRecord>> groupClaims(List<ClaimRecord> claims)
    {
        Map<ChunkKey, List<ClaimRecord>> grouped = new LinkedHashMap<>();
        for (ClaimRecord claim : claims)
        {
            // LinkedHashMap keeps keys in first-seen order, and each group keeps the snapshot's
            // record order.
            grouped.computeIfAbsent(claim.chunk(), ignored -> new ArrayList<>()).add(claim);
        }
        return immutableGroupedMap(grouped);
    }

    private <T> Map<String, List<T>> groupByDimension(List<T> values, Function<T, String> dimension)
    {
        Map<String, List<T>> grouped = new LinkedHashMap<>();
        for (T value : values)
        {
            grouped.computeIfAbsent(dimension.apply(value), ignored -> new ArrayList<>()).add(value);
        }
        return immutableGroupedMap(grouped);
    }

    private <K, V> Map<K, List<V>> immutableGroupedMap(Map<K, List<V>> grouped)
    {
        Map<K, List<V>> immutable = new LinkedHashMap<>();
        // List.copyOf throws on a null element, so a snapshot list containing null fails the whole
        // update.
        grouped.forEach((key, values) -> immutable.put(key, List.copyOf(values)));
        return Collections.unmodifiableMap(immutable);
    }
}
