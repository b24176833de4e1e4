/*
 * Client-to-server request carrying a batch of claim edits, copied into an unmodifiable list in
 * which null means none.
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.model.ClaimEdit;

import java.util.List;

public record ClaimEditPacket(List<ClaimEdit> edits) {
    public ClaimEditPacket {
        edits = List.copyOf(edits == null ? List.of() : edits);
    }
}
