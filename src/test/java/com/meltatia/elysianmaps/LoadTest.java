/*
 * Checks what loading the mod and joining the sample world set up: the channel's message types in
 * registration order, the synced claims, the map screen's widgets, and the key mappings with their
 * language entries. It also checks that a server on another protocol version is refused.
 */
package com.meltatia.elysianmaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltatia.elysianmaps.common.network.ClaimEditPacket;
import com.meltatia.elysianmaps.common.network.ClaimEditResultPacket;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.RoadEditPacket;
import com.meltatia.elysianmaps.common.network.RoadEditResultPacket;
import com.meltatia.elysianmaps.common.network.SyncMapDataPacket;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInServer;

class LoadTest {
    /**
     * Starts the game once for the class; the second test builds its own server beside it.
     */
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void loadingRegistersTheChannelTheNetworkHandlerTheScreenHandlersAndTheKeys() {
        // The list is compared in order, so registering the packets in another order fails this.
        assertEquals(List.of(SyncMapDataPacket.class, ClaimEditPacket.class, ClaimEditResultPacket.class,
                RoadEditPacket.class, RoadEditResultPacket.class), MeltatiaNetwork.channel().messages());
        // The sample world holds 36 claims, the count ClaimEditingTest ends on too.
        assertEquals(36, TestGame.mapState().snapshot().claims().size());
        // The control frame, the Editor and Layers buttons, the layer panel and its three checkboxes.
        assertEquals(7, TestGame.screen().m_6702_().size());
        // The four editor keys, named in Controls by the mod's language file.
        JsonObject lang = JsonParser.parseReader(new InputStreamReader(
                LoadTest.class.getResourceAsStream("/assets/elysianmaps/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(4, Host.KEY_MAPPINGS.size());
        // Each mapping's name and category must both be keys in en_us.json.
        assertTrue(Host.KEY_MAPPINGS.stream().allMatch(mapping -> lang.has(mapping.name) && lang.has(mapping.category)));
    }

    @Test
    void aServerOfAnotherProtocolVersionIsRefused() throws Exception {
        // "2" is the protocol version this server offers, where TestGame.start uses "1". Joining
        // throws IllegalStateException with a message that says refused.
        StandInServer server = new StandInServer(Path.of("example/world.json"), "2");
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> server.join("aurora"));
        assertTrue(refused.getMessage().contains("refused"));
    }
}
