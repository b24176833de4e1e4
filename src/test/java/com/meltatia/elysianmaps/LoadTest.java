package com.meltatia.elysianmaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.common.network.ClaimEditPacket;
import com.meltatia.elysianmaps.common.network.ClaimEditResultPacket;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.RoadEditPacket;
import com.meltatia.elysianmaps.common.network.RoadEditResultPacket;
import com.meltatia.elysianmaps.common.network.SyncMapDataPacket;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class LoadTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void loadingRegistersTheChannelTheNetworkHandlerAndTheScreenHandlers() {
        assertEquals(List.of(SyncMapDataPacket.class, ClaimEditPacket.class, ClaimEditResultPacket.class,
                RoadEditPacket.class, RoadEditResultPacket.class), MeltatiaNetwork.channel().messages());
        assertEquals(36, TestGame.mapState().snapshot().claims().size());
        // The control frame, the Editor and Layers buttons, the layer panel and its three checkboxes.
        assertEquals(7, TestGame.screen().m_6702_().size());
    }

    @Test
    void aServerOfAnotherProtocolVersionIsRefused() throws Exception {
        StandInServer server = new StandInServer(Path.of("example/world.json"), "2");
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> server.join("aurora"));
        assertTrue(refused.getMessage().contains("refused"));
    }
}
