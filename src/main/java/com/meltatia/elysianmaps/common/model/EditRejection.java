/*
 * A chunk whose edit was refused, with a reason that defaults to Rejected.
 */
package com.meltatia.elysianmaps.common.model;

public record EditRejection(ChunkKey chunk, String reason) {
    public EditRejection {
        reason = reason == null ? "Rejected" : reason;
    }
}
