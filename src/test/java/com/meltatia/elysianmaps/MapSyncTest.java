/*
 * Sends a sync packet straight through the channel and checks how the client's map state indexes
 * it. Nations are kept, claims are grouped by chunk in arrival order, and towns and roads are
 * split by dimension, with a null dimension counted as the overworld.
 */
package com.meltatia.elysianmaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.client.ClientMapState;
import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimRecord;
import com.meltatia.elysianmaps.common.model.MapSnapshot;
import com.meltatia.elysianmaps.common.model.NationInfo;
import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.TownMarker;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.SyncMapDataPacket;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapSyncTest {
    private static final String NETHER = "minecraft:the_nether";

    @Test
    void theServersSyncFillsTheMapState() throws Exception {
        TestGame.start();
        ChunkKey contested = new ChunkKey(NETHER, 2, -3);
        // Two claims of different nations share the contested chunk, while a third claim and the
        // road carry a null dimension.
        MeltatiaNetwork.channel().sendToClient(new SyncMapDataPacket(new MapSnapshot(null,
                List.of(new NationInfo("a", "A", 1, false), new NationInfo("b", "B", 2, true)),
                List.of(new ClaimRecord(contested, "a", "A", 1, null), new ClaimRecord(contested, "b", "B", 2, null),
                        new ClaimRecord(new ChunkKey(null, 0, 0), "a", "A", 1, null)),
                List.of(new TownMarker("t", "Town", "a", "A", NETHER, 5, 60, 5, true, 1)),
                List.of(new RoadRecord(null, null, null, "a", "A", null, false,
                        List.of(new RoadPoint(0, 0), new RoadPoint(8, 8)), null)))));

        ClientMapState state = TestGame.mapState();
        assertEquals(2, state.snapshot().nations().size());
        // Claims of one chunk keep the order in which they arrived.
        assertEquals(List.of("a", "b"), state.claimsByChunk().get(contested).stream().map(ClaimRecord::nationId).toList());
        // The claim with a null dimension is filed under minecraft:overworld at (0, 0).
        assertEquals(1, state.claimsByChunk().get(new ChunkKey("minecraft:overworld", 0, 0)).size());
        assertEquals("Town", state.townsInDimension(NETHER).get(0).name());
        assertTrue(state.townsInDimension("minecraft:overworld").isEmpty());
        // The road's null dimension likewise puts it in the overworld list and not in the
        // Nether's.
        assertEquals(1, state.roadsInDimension("minecraft:overworld").size());
        assertTrue(state.roadsInDimension(NETHER).isEmpty());
    }
}
