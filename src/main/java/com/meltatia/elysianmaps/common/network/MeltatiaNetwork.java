/*
 * Owns the mod's single network channel: init registers five packet types once, each with its
 * codec and a main-thread handler, and installs the server and client handlers that decoded
 * packets are passed to. Until init supplies handlers, the NOOP defaults drop every packet.
 * Client-bound packets (map sync, claim result and road result) go to the client handler, while
 * server-bound edits go to the server handler along with the network context. sendToServer sends
 * any registered packet object from the client.
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.MeltatiaConstants;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class MeltatiaNetwork {
    /**
     * Both accept predicates require exactly the same protocol string as this side, so a peer that
     * reports any other protocol version is not accepted.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(MeltatiaConstants.MOD_ID, "main"),
            () -> MeltatiaConstants.NETWORK_PROTOCOL,
            version -> MeltatiaConstants.NETWORK_PROTOCOL.equals(version),
            version -> MeltatiaConstants.NETWORK_PROTOCOL.equals(version));

    /**
     * Guards against registering the message types twice; it is set only after all five are added.
     */
    private static boolean registered;
    private static ServerPacketHandler serverPacketHandler = ServerPacketHandler.NOOP;
    private static ClientPacketHandler clientPacketHandler = ClientPacketHandler.NOOP;

    private MeltatiaNetwork() {
    }

    public static SimpleChannel channel() {
        return CHANNEL;
    }

    /**
     * Handlers are replaced on every call, even after registration, while a null argument leaves
     * the current handler in place.
     */
    public static synchronized void init(ServerPacketHandler serverHandler, ClientPacketHandler clientHandler) {
        if (serverHandler != null) {
            serverPacketHandler = serverHandler;
        }
        if (clientHandler != null) {
            clientPacketHandler = clientHandler;
        }
        if (registered) {
            return;
        }

        // Ids are assigned in call order from 0 to 4; both sides must register the same types in
        // the same order, or packets decode as the wrong type.
        int packetId = 0;
        CHANNEL.messageBuilder(SyncMapDataPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapPacketCodecs::writeSyncMapData)
                .decoder(MapPacketCodecs::readSyncMapData)
                .consumerMainThread(MeltatiaNetwork::handleSync)
                .add();
        CHANNEL.messageBuilder(ClaimEditPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MapPacketCodecs::writeClaimEditPacket)
                .decoder(MapPacketCodecs::readClaimEditPacket)
                .consumerMainThread(MeltatiaNetwork::handleClaimEdit)
                .add();
        CHANNEL.messageBuilder(ClaimEditResultPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapPacketCodecs::writeClaimEditResult)
                .decoder(MapPacketCodecs::readClaimEditResult)
                .consumerMainThread(MeltatiaNetwork::handleClaimResult)
                .add();
        CHANNEL.messageBuilder(RoadEditPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MapPacketCodecs::writeRoadEditPacket)
                .decoder(MapPacketCodecs::readRoadEditPacket)
                .consumerMainThread(MeltatiaNetwork::handleRoadEdit)
                .add();
        // The last registration uses the counter without incrementing it, since no id follows.
        CHANNEL.messageBuilder(RoadEditResultPacket.class, packetId, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapPacketCodecs::writeRoadEditResult)
                .decoder(MapPacketCodecs::readRoadEditResult)
                .consumerMainThread(MeltatiaNetwork::handleRoadResult)
                .add();
        registered = true;
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    private static void handleSync(SyncMapDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The handler field is read when the queued work runs, not when the packet arrives, so a
        // handler installed by a later init call is the one used.
        contextSupplier.get().enqueueWork(() -> clientPacketHandler.handleSync(packet));
        contextSupplier.get().setPacketHandled(true);
    }

    private static void handleClaimEdit(ClaimEditPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The context is passed along so the server handler has the network context, such as the
        // sending player.
        context.enqueueWork(() -> serverPacketHandler.handleClaimEdit(packet, context));
        context.setPacketHandled(true);
    }

    private static void handleClaimResult(ClaimEditResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> clientPacketHandler.handleClaimResult(packet));
        contextSupplier.get().setPacketHandled(true);
    }

    private static void handleRoadEdit(RoadEditPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> serverPacketHandler.handleRoadEdit(packet, context));
        context.setPacketHandled(true);
    }

    private static void handleRoadResult(RoadEditResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> clientPacketHandler.handleRoadResult(packet));
        contextSupplier.get().setPacketHandled(true);
    }
}
