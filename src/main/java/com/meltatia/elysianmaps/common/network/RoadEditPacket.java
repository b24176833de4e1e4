/*
 * Carries a client's road changes, namely records to save and ids to delete. Each list is replaced
 * by an empty one when null and copied into an unmodifiable list.
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.model.RoadRecord;

import java.util.List;
import java.util.UUID;

public record RoadEditPacket(List<RoadRecord> roadsToSave, List<UUID> roadsToDelete) {
    public RoadEditPacket {
        roadsToSave = List.copyOf(roadsToSave == null ? List.of() : roadsToSave);
        roadsToDelete = List.copyOf(roadsToDelete == null ? List.of() : roadsToDelete);
    }
}
