/*
 * Tests MapPacketCodecs by writing each packet into a FriendlyByteBuf and reading it back from the
 * same buffer, then comparing the result with equals. The first test sends all five packet types
 * through, with values picked to stress the encoding. The second expects DecoderException for
 * 4,097 claim edits, 65 roads, 257 points on one road, and road points that are not finite or lie
 * beyond ±30,000,000. By contrast, 4,096 edits and points at exactly ±30,000,000 still decode.
 */
package com.meltatia.elysianmaps.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimEdit;
import com.meltatia.elysianmaps.common.model.ClaimRecord;
import com.meltatia.elysianmaps.common.model.ClaimSource;
import com.meltatia.elysianmaps.common.model.EditAction;
import com.meltatia.elysianmaps.common.model.EditRejection;
import com.meltatia.elysianmaps.common.model.EditResult;
import com.meltatia.elysianmaps.common.model.MapSnapshot;
import com.meltatia.elysianmaps.common.model.NationInfo;
import com.meltatia.elysianmaps.common.model.RoadEditResult;
import com.meltatia.elysianmaps.common.model.RoadOwnerType;
import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.RoadType;
import com.meltatia.elysianmaps.common.model.TownMarker;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class MapPacketCodecsTest {
    /**
     * A non-default dimension with a negative x checks that both the dimension string and signed
     * coordinates survive the trip.
     */
    private static final ChunkKey CHUNK = new ChunkKey("minecraft:the_nether", -3, 7);
    private static final EditRejection REJECTION = new EditRejection(CHUNK, "Not yours");

    /**
     * The reader consumes the buffer the writer just filled, and any exception from the reader
     * propagates, which is what the assertThrows calls observe.
     */
    private static <T> T roundTrip(T packet, BiConsumer<T, FriendlyByteBuf> writer, Function<FriendlyByteBuf, T> reader) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(packet, buffer);
        return reader.apply(buffer);
    }

    /**
     * Each call draws a random id, so separately built roads never compare equal. The instant
     * carries 123 milliseconds, so a codec that kept only whole seconds would fail equals.
     */
    private static RoadRecord road(RoadPoint... points) {
        return new RoadRecord(UUID.randomUUID(), "minecraft:overworld", RoadOwnerType.TOWN, "town:a", "Ashford",
                RoadType.SIDE, true, List.of(points), Instant.ofEpochMilli(1_700_000_000_123L));
    }

    @Test
    void eachPacketRoundTripsThroughBytes() {
        // The Ä checks that names are not limited to ASCII, and the colour is a full 24-bit value
        // rather than 0.
        ClaimRecord claim = new ClaimRecord(CHUNK, "aurora", "Äurora", 0x3B82F6, ClaimSource.TOWN);
        // Points mix a fractional 0.25 with ±30,000,000, the outermost values the decoder still
        // accepts.
        RoadRecord road = road(new RoadPoint(0.25, -2), new RoadPoint(30_000_000, -30_000_000), new RoadPoint(1, 1));
        SyncMapDataPacket sync = new SyncMapDataPacket(new MapSnapshot(Instant.ofEpochMilli(99),
                List.of(new NationInfo("aurora", "Aurora", 0x3B82F6, true)), List.of(claim),
                List.of(new TownMarker("d", "Dawnhold", "aurora", "Aurora", "minecraft:overworld", -40, 70, -8, true, 5)),
                List.of(road)));
        assertEquals(sync, roundTrip(sync, MapPacketCodecs::writeSyncMapData, MapPacketCodecs::readSyncMapData));
        ClaimEditPacket edits = new ClaimEditPacket(List.of(new ClaimEdit(CHUNK, EditAction.REMOVE, "aurora")));
        assertEquals(edits, roundTrip(edits, MapPacketCodecs::writeClaimEditPacket, MapPacketCodecs::readClaimEditPacket));
        ClaimEditResultPacket result = new ClaimEditResultPacket(new EditResult(List.of(claim), List.of(REJECTION)));
        assertEquals(result, roundTrip(result, MapPacketCodecs::writeClaimEditResult, MapPacketCodecs::readClaimEditResult));
        RoadEditPacket roadEdit = new RoadEditPacket(List.of(road), List.of(UUID.randomUUID()));
        assertEquals(roadEdit, roundTrip(roadEdit, MapPacketCodecs::writeRoadEditPacket, MapPacketCodecs::readRoadEditPacket));
        // Three lists: the road's own id, a fresh random id and the shared rejection.
        RoadEditResultPacket roadResult = new RoadEditResultPacket(
                new RoadEditResult(List.of(road.id()), List.of(UUID.randomUUID()), List.of(REJECTION)));
        assertEquals(roadResult, roundTrip(roadResult, MapPacketCodecs::writeRoadEditResult, MapPacketCodecs::readRoadEditResult));
    }

    @Test
    void decodingRefusesListsOverTheirCapAndRoadPointsOutsideTheWorld() {
        ClaimEdit edit = new ClaimEdit(CHUNK, EditAction.ADD, "");
        // Exactly 4,096 edits survive the round trip; one more is refused below.
        assertEquals(4_096, roundTrip(new ClaimEditPacket(Collections.nCopies(4_096, edit)),
                MapPacketCodecs::writeClaimEditPacket, MapPacketCodecs::readClaimEditPacket).edits().size());
        assertThrows(DecoderException.class, () -> roundTrip(new ClaimEditPacket(Collections.nCopies(4_097, edit)),
                MapPacketCodecs::writeClaimEditPacket, MapPacketCodecs::readClaimEditPacket));
        RoadRecord road = road(new RoadPoint(0, 0), new RoadPoint(1, 1));
        // Passing null for the id list does not change the expected failure, a DecoderException
        // for the 65 roads.
        assertThrows(DecoderException.class, () -> roundTrip(new RoadEditPacket(Collections.nCopies(65, road), null),
                MapPacketCodecs::writeRoadEditPacket, MapPacketCodecs::readRoadEditPacket));
        // A single road with 257 copies of the same point is over the per-road point limit.
        assertThrows(DecoderException.class, () -> roundTrip(new RoadEditPacket(List.of(road(Collections.nCopies(257,
                new RoadPoint(0, 0)).toArray(RoadPoint[]::new))), null),
                MapPacketCodecs::writeRoadEditPacket, MapPacketCodecs::readRoadEditPacket));
        // NaN and negative infinity are not finite, while 30,000,000.5 and -30,000,001 sit just
        // past the bound that the first test's points reach.
        for (RoadPoint bad : List.of(new RoadPoint(Double.NaN, 0), new RoadPoint(0, Double.NEGATIVE_INFINITY),
                new RoadPoint(30_000_000.5, 0), new RoadPoint(0, -30_000_001))) {
            // Only the road list is filled, and the null time and lists still get written. The
            // failure therefore comes from the road points, so the snapshot decoder checks them as
            // well.
            SyncMapDataPacket sync = new SyncMapDataPacket(new MapSnapshot(null, null, null, null, List.of(road(bad, bad))));
            assertThrows(DecoderException.class, () -> roundTrip(sync, MapPacketCodecs::writeSyncMapData, MapPacketCodecs::readSyncMapData));
        }
    }
}
