/*
 * Wraps a RoadEditResult for transport. Its encoding lives in MapPacketCodecs.
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.model.RoadEditResult;

public record RoadEditResultPacket(RoadEditResult result) {
}
