/*
 * Carries one map snapshot to sync. A null snapshot is replaced with MapSnapshot.empty().
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.model.MapSnapshot;

public record SyncMapDataPacket(MapSnapshot snapshot) {
    public SyncMapDataPacket {
        snapshot = snapshot == null ? MapSnapshot.empty() : snapshot;
    }
}
