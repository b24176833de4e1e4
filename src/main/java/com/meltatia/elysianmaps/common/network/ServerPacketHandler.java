/*
 * Server-side callbacks for the two edit packets, each receiving the decoded packet together with
 * its network context. NOOP implements both methods with empty bodies, so packets given to it are
 * dropped without any effect.
 */
package com.meltatia.elysianmaps.common.network;

import net.minecraftforge.network.NetworkEvent;

public interface ServerPacketHandler {
    ServerPacketHandler NOOP = new ServerPacketHandler() {
        @Override
        public void handleClaimEdit(ClaimEditPacket packet, NetworkEvent.Context context) {
        }

        @Override
        public void handleRoadEdit(RoadEditPacket packet, NetworkEvent.Context context) {
        }
    };

    void handleClaimEdit(ClaimEditPacket packet, NetworkEvent.Context context);

    void handleRoadEdit(RoadEditPacket packet, NetworkEvent.Context context);
}
