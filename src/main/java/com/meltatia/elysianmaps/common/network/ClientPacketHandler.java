package com.meltatia.elysianmaps.common.network;

public interface ClientPacketHandler {
    /**
     * The default until MeltatiaNetwork.init installs a client handler; it ignores every packet it
     * receives.
     */
    ClientPacketHandler NOOP = new ClientPacketHandler() {
        @Override
        public void handleSync(SyncMapDataPacket packet) {
        }

        @Override
        public void handleClaimResult(ClaimEditResultPacket packet) {
        }

        @Override
        public void handleRoadResult(RoadEditResultPacket packet) {
        }
    };

    void handleSync(SyncMapDataPacket packet);

    void handleClaimResult(ClaimEditResultPacket packet);

    void handleRoadResult(RoadEditResultPacket packet);
}
