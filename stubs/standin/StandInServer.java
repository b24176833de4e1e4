// Stand-in for the game server and its server-side MeltatiaMaps part (stubs/). Its world is a
// MapSnapshot read from a JSON file; it syncs the world on join and after each change, and answers
// each edit packet with its result packet, all through the mod's own channel.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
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
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.network.ClaimEditPacket;
import com.meltatia.elysianmaps.common.network.ClaimEditResultPacket;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.RoadEditPacket;
import com.meltatia.elysianmaps.common.network.RoadEditResultPacket;
import com.meltatia.elysianmaps.common.network.ServerPacketHandler;
import com.meltatia.elysianmaps.common.network.SyncMapDataPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public final class StandInServer implements ServerPacketHandler {
    private final String protocolVersion;
    private MapSnapshot world;
    private NationInfo nation;

    /** Reads the world and installs this server's handler, as a server-side mod would. */
    public StandInServer(Path worldFile, String protocolVersion) throws IOException {
        this.protocolVersion = protocolVersion;
        this.world = new GsonBuilder()
                .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
                .create()
                .fromJson(Files.readString(worldFile), MapSnapshot.class);
        MeltatiaNetwork.init(this, null);
    }

    public MapSnapshot world() {
        return world;
    }

    /**
     * A player of the nation joins at block (0, 0) of the overworld: the channel checks both sides'
     * protocol versions, then the world is synced.
     */
    public void join(String nationId) {
        nation = world.nations().stream().filter(candidate -> candidate.id().equals(nationId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No nation " + nationId + " in the world"));
        MeltatiaNetwork.channel().connect(protocolVersion);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = new ClientLevel(new ResourceKey<>(new ResourceLocation("minecraft", "overworld")));
        minecraft.f_91074_ = new LocalPlayer(0.0D, 0.0D);
        sync();
    }

    /** ADD claims the chunk for the player's nation; REMOVE drops that nation's claim, if it holds one. */
    @Override
    public void handleClaimEdit(ClaimEditPacket packet, NetworkEvent.Context context) {
        List<ClaimRecord> claims = new ArrayList<>(world.claims());
        List<ClaimRecord> applied = new ArrayList<>();
        List<EditRejection> rejected = new ArrayList<>();
        for (ClaimEdit edit : packet.edits()) {
            ClaimRecord held = claims.stream()
                    .filter(claim -> claim.chunk().equals(edit.chunk()) && claim.nationId().equals(nation.id()))
                    .findFirst().orElse(null);
            if (edit.action() == EditAction.ADD) {
                if (held == null) {
                    held = new ClaimRecord(edit.chunk(), nation.id(), nation.name(), nation.color(), ClaimSource.MANUAL);
                    claims.add(held);
                }
                applied.add(held);
            } else if (held == null) {
                rejected.add(new EditRejection(edit.chunk(), nation.name() + " does not claim this chunk"));
            } else {
                claims.remove(held);
                applied.add(held);
            }
        }
        world = new MapSnapshot(Instant.now(), world.nations(), claims, world.towns(), world.roads());
        answer(new ClaimEditResultPacket(new EditResult(applied, rejected)), !applied.isEmpty());
    }

    /** Saves each road, new or replacing the same id, for the player's nation; deletes known ids only. */
    @Override
    public void handleRoadEdit(RoadEditPacket packet, NetworkEvent.Context context) {
        List<RoadRecord> roads = new ArrayList<>(world.roads());
        List<UUID> saved = new ArrayList<>();
        List<UUID> deleted = new ArrayList<>();
        List<EditRejection> rejected = new ArrayList<>();
        for (RoadRecord road : packet.roadsToSave()) {
            roads.removeIf(stored -> stored.id().equals(road.id()));
            roads.add(new RoadRecord(road.id(), road.dimension(), RoadOwnerType.NATION, nation.id(), nation.name(),
                    road.type(), road.curved(), road.points(), Instant.now()));
            saved.add(road.id());
        }
        for (UUID id : packet.roadsToDelete()) {
            if (roads.removeIf(stored -> stored.id().equals(id))) {
                deleted.add(id);
            } else {
                rejected.add(new EditRejection(new ChunkKey(null, 0, 0), "No road " + id + " to delete"));
            }
        }
        world = new MapSnapshot(Instant.now(), world.nations(), world.claims(), world.towns(), roads);
        answer(new RoadEditResultPacket(new RoadEditResult(saved, deleted, rejected)), !saved.isEmpty() || !deleted.isEmpty());
    }

    private void answer(Object result, boolean changed) {
        MeltatiaNetwork.channel().sendToClient(result);
        if (changed) {
            sync();
        }
    }

    private void sync() {
        MeltatiaNetwork.channel().sendToClient(new SyncMapDataPacket(world));
    }
}
