/*
 * Encodes and decodes the map packets on a FriendlyByteBuf through paired static write and read
 * methods that share no state. Each read method must consume fields in exactly the order its write
 * method produced them, because the format has no field tags. Collections are written as a count
 * followed by their elements, and readList rejects any count above a per-list cap with a
 * DecoderException. Road points get an extra check on read for finite, in-range coordinates. The
 * packet-level methods delegate to the same record codecs, so a change to one record layout
 * affects every packet that carries it.
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.MapDataLimits;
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

import io.netty.handler.codec.DecoderException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

public final class MapPacketCodecs {
    /**
     * These caps apply only when a snapshot is decoded, because writeList checks no size. A
     * snapshot with more than 262,144 claims still encodes, but the receiver throws a
     * DecoderException when it reads it.
     */
    private static final int MAX_NATIONS = 8_192;
    private static final int MAX_CLAIMS = 262_144;
    private static final int MAX_TOWNS = 65_536;
    private static final int MAX_ROADS = 65_536;

    private MapPacketCodecs() {
    }

    public static void writeSyncMapData(SyncMapDataPacket packet, FriendlyByteBuf buffer) {
        writeSnapshot(buffer, packet.snapshot());
    }

    public static SyncMapDataPacket readSyncMapData(FriendlyByteBuf buffer) {
        return new SyncMapDataPacket(readSnapshot(buffer));
    }

    public static void writeClaimEditPacket(ClaimEditPacket packet, FriendlyByteBuf buffer) {
        writeList(buffer, packet.edits(), MapPacketCodecs::writeClaimEdit);
    }

    public static ClaimEditPacket readClaimEditPacket(FriendlyByteBuf buffer) {
        // The edit count is capped at MapDataLimits.MAX_CLAIM_EDITS before any edit is read.
        return new ClaimEditPacket(readList(buffer, MapDataLimits.MAX_CLAIM_EDITS, MapPacketCodecs::readClaimEdit));
    }

    public static void writeClaimEditResult(ClaimEditResultPacket packet, FriendlyByteBuf buffer) {
        writeEditResult(buffer, packet.result());
    }

    public static ClaimEditResultPacket readClaimEditResult(FriendlyByteBuf buffer) {
        return new ClaimEditResultPacket(readEditResult(buffer));
    }

    public static void writeRoadEditPacket(RoadEditPacket packet, FriendlyByteBuf buffer) {
        writeList(buffer, packet.roadsToSave(), MapPacketCodecs::writeRoad);
        // The delete list is written after the save list, and readRoadEditPacket reads the two
        // lists in that same order.
        writeList(buffer, packet.roadsToDelete(), FriendlyByteBuf::m_130077_);
    }

    public static RoadEditPacket readRoadEditPacket(FriendlyByteBuf buffer) {
        return new RoadEditPacket(
                readList(buffer, MapDataLimits.MAX_ROAD_EDITS, MapPacketCodecs::readRoad),
                readList(buffer, MapDataLimits.MAX_ROAD_EDITS, FriendlyByteBuf::m_130259_));
    }

    public static void writeRoadEditResult(RoadEditResultPacket packet, FriendlyByteBuf buffer) {
        // The saved, deleted and rejected lists are written in a fixed order, and
        // readRoadEditResult reads them back in that order, each capped at MAX_EDIT_RESULTS.
        var result = packet.result();
        writeList(buffer, result.savedRoads(), FriendlyByteBuf::m_130077_);
        writeList(buffer, result.deletedRoads(), FriendlyByteBuf::m_130077_);
        writeList(buffer, result.rejected(), MapPacketCodecs::writeRejection);
    }

    public static RoadEditResultPacket readRoadEditResult(FriendlyByteBuf buffer) {
        return new RoadEditResultPacket(new RoadEditResult(
                readList(buffer, MapDataLimits.MAX_EDIT_RESULTS, FriendlyByteBuf::m_130259_),
                readList(buffer, MapDataLimits.MAX_EDIT_RESULTS, FriendlyByteBuf::m_130259_),
                readList(buffer, MapDataLimits.MAX_EDIT_RESULTS, MapPacketCodecs::readRejection)));
    }

    private static void writeSnapshot(FriendlyByteBuf buffer, MapSnapshot snapshot) {
        // toEpochMilli drops any precision finer than a millisecond, so the decoded generatedAt is
        // the original timestamp truncated to whole milliseconds.
        buffer.writeLong(snapshot.generatedAt().toEpochMilli());
        writeList(buffer, snapshot.nations(), MapPacketCodecs::writeNation);
        writeList(buffer, snapshot.claims(), MapPacketCodecs::writeClaim);
        writeList(buffer, snapshot.towns(), MapPacketCodecs::writeTown);
        writeList(buffer, snapshot.roads(), MapPacketCodecs::writeRoad);
    }

    private static MapSnapshot readSnapshot(FriendlyByteBuf buffer) {
        // Each value goes into a local in stream order: the timestamp first, then the nations,
        // claims, towns and roads lists.
        var generatedAt = Instant.ofEpochMilli(buffer.readLong());
        var nations = readList(buffer, MAX_NATIONS, MapPacketCodecs::readNation);
        var claims = readList(buffer, MAX_CLAIMS, MapPacketCodecs::readClaim);
        var towns = readList(buffer, MAX_TOWNS, MapPacketCodecs::readTown);
        var roads = readList(buffer, MAX_ROADS, MapPacketCodecs::readRoad);
        return new MapSnapshot(generatedAt, nations, claims, towns, roads);
    }

    private static void writeChunk(FriendlyByteBuf buffer, ChunkKey chunk) {
        // A chunk is encoded as its dimension followed by its X and Z as ints. writeClaim,
        // writeClaimEdit and writeRejection all embed it through this method.
        buffer.m_130070_(chunk.dimension());
        buffer.writeInt(chunk.chunkX());
        buffer.writeInt(chunk.chunkZ());
    }

    private static ChunkKey readChunk(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads run in the order
        // dimension, chunkX, chunkZ. Reordering the arguments would desynchronise the stream.
        return new ChunkKey(buffer.m_130277_(), buffer.readInt(), buffer.readInt());
    }

    private static void writeNation(FriendlyByteBuf buffer, NationInfo nation) {
        buffer.m_130070_(nation.id());
        buffer.m_130070_(nation.name());
        buffer.writeInt(nation.color());
        buffer.writeBoolean(nation.manualColor());
    }

    private static NationInfo readNation(FriendlyByteBuf buffer) {
        // The argument order must match writeNation: id, name, color, manualColor.
        return new NationInfo(buffer.m_130277_(), buffer.m_130277_(), buffer.readInt(), buffer.readBoolean());
    }

    private static void writeClaim(FriendlyByteBuf buffer, ClaimRecord claim) {
        writeChunk(buffer, claim.chunk());
        buffer.m_130070_(claim.nationId());
        buffer.m_130070_(claim.nationName());
        buffer.writeInt(claim.color());
        // The source is read back in readClaim with ClaimSource.class as the target type, so the
        // sender and receiver must share the same ClaimSource constants.
        buffer.m_130068_(claim.source());
    }

    private static ClaimRecord readClaim(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so this order must follow writeClaim: chunk,
        // nation id, nation name, color, source.
        return new ClaimRecord(
                readChunk(buffer),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readInt(),
                buffer.m_130066_(ClaimSource.class));
    }

    private static void writeTown(FriendlyByteBuf buffer, TownMarker town) {
        // Five strings come first (id, name, nationId, nationName, dimension), then the X, Y and Z
        // block ints, the capital flag and the color. readTown relies on this order.
        buffer.m_130070_(town.id());
        buffer.m_130070_(town.name());
        buffer.m_130070_(town.nationId());
        buffer.m_130070_(town.nationName());
        buffer.m_130070_(town.dimension());
        buffer.writeInt(town.blockX());
        buffer.writeInt(town.blockY());
        buffer.writeInt(town.blockZ());
        buffer.writeBoolean(town.capital());
        buffer.writeInt(town.color());
    }

    private static TownMarker readTown(FriendlyByteBuf buffer) {
        // The five string reads map to the constructor's first five parameters in sequence.
        // Swapping any two parameters of the same type would silently exchange their values
        // instead of failing.
        return new TownMarker(
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readInt());
    }

    private static void writeClaimEdit(FriendlyByteBuf buffer, ClaimEdit edit) {
        // A claim edit is encoded as its chunk, its action and its nation id, in that order.
        writeChunk(buffer, edit.chunk());
        buffer.m_130068_(edit.action());
        buffer.m_130070_(edit.nationId());
    }

    private static ClaimEdit readClaimEdit(FriendlyByteBuf buffer) {
        return new ClaimEdit(readChunk(buffer), buffer.m_130066_(EditAction.class), buffer.m_130277_());
    }

    private static void writeEditResult(FriendlyByteBuf buffer, EditResult result) {
        // Applied claims reuse the full claim encoding. The rejections follow them, and both lists
        // are capped at MAX_EDIT_RESULTS when read.
        writeList(buffer, result.applied(), MapPacketCodecs::writeClaim);
        writeList(buffer, result.rejected(), MapPacketCodecs::writeRejection);
    }

    private static EditResult readEditResult(FriendlyByteBuf buffer) {
        return new EditResult(
                readList(buffer, MapDataLimits.MAX_EDIT_RESULTS, MapPacketCodecs::readClaim),
                readList(buffer, MapDataLimits.MAX_EDIT_RESULTS, MapPacketCodecs::readRejection));
    }

    private static void writeRejection(FriendlyByteBuf buffer, EditRejection rejection) {
        // A rejection carries only the chunk and a reason string.
        writeChunk(buffer, rejection.chunk());
        buffer.m_130070_(rejection.reason());
    }

    private static EditRejection readRejection(FriendlyByteBuf buffer) {
        return new EditRejection(readChunk(buffer), buffer.m_130277_());
    }

    private static void writeRoad(FriendlyByteBuf buffer, RoadRecord road) {
        // A road is encoded as its id, dimension, owner type, owner id, owner name, road type,
        // curved flag, a counted list of points and then updatedAt. The points list sits before
        // updatedAt, so the timestamp can only be read after every point.
        buffer.m_130077_(road.id());
        buffer.m_130070_(road.dimension());
        buffer.m_130068_(road.ownerType());
        buffer.m_130070_(road.ownerId());
        buffer.m_130070_(road.ownerName());
        buffer.m_130068_(road.type());
        buffer.writeBoolean(road.curved());
        writeList(buffer, road.points(), MapPacketCodecs::writeRoadPoint);
        buffer.writeLong(road.updatedAt().toEpochMilli());
    }

    private static RoadRecord readRoad(FriendlyByteBuf buffer) {
        // Locals make the read order explicit. Each field must be consumed in writeRoad's order
        // before the record is built.
        var id = buffer.m_130259_();
        var dimension = buffer.m_130277_();
        var ownerType = buffer.m_130066_(RoadOwnerType.class);
        var ownerId = buffer.m_130277_();
        var ownerName = buffer.m_130277_();
        var type = buffer.m_130066_(RoadType.class);
        var curved = buffer.readBoolean();
        // Points are capped per road at MapDataLimits.MAX_ROAD_POINTS, separately from the outer
        // road count.
        var points = readList(buffer, MapDataLimits.MAX_ROAD_POINTS, MapPacketCodecs::readRoadPoint);
        var updatedAt = Instant.ofEpochMilli(buffer.readLong());
        return new RoadRecord(id, dimension, ownerType, ownerId, ownerName, type, curved, points, updatedAt);
    }

    private static void writeRoadPoint(FriendlyByteBuf buffer, RoadPoint point) {
        // Coordinates are written unchecked. readRoadPoint validates them on the receiving side.
        buffer.writeDouble(point.blockX());
        buffer.writeDouble(point.blockZ());
    }

    private static RoadPoint readRoadPoint(FriendlyByteBuf buffer) {
        var blockX = buffer.readDouble();
        var blockZ = buffer.readDouble();
        // Reject non-finite coordinates and those beyond the world boundary.
        if (!Double.isFinite(blockX)
                || !Double.isFinite(blockZ)
                || Math.abs(blockX) > MapDataLimits.MAX_ABSOLUTE_COORDINATE
                || Math.abs(blockZ) > MapDataLimits.MAX_ABSOLUTE_COORDINATE) {
            // For example, a blockX of NaN fails Double.isFinite and aborts decoding of the whole
            // packet, not just this road.
            throw new DecoderException("MeltatiaMaps road point is outside the supported world boundary");
        }
        return new RoadPoint(blockX, blockZ);
    }

    private static <T> void writeList(FriendlyByteBuf buffer, List<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        // The element count is written first. An empty list therefore produces only the count, and
        // readList returns an empty list for it.
        buffer.m_130130_(values.size());
        for (var value : values) {
            writer.accept(buffer, value);
        }
    }

    private static <T> List<T> readList(FriendlyByteBuf buffer, int maximumSize, Function<FriendlyByteBuf, T> reader) {
        var size = buffer.m_130242_();
        // The count is checked before anything is allocated. A count of 2,000,000 sent for the
        // claims list, whose cap is 262,144, throws here instead of presizing a huge ArrayList.
        if (size < 0 || size > maximumSize) {
            throw new DecoderException("MeltatiaMaps collection size " + size + " exceeds limit " + maximumSize);
        }
        // The list can be presized from the count only because the count has already passed the
        // bounds check.
        var values = new ArrayList<T>(size);
        for (var index = 0; index < size; index++) {
            values.add(reader.apply(buffer));
        }
        return values;
    }
}
