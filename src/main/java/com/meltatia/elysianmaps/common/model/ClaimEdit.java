/*
 * A requested add or remove of one chunk for a nation; a null nation id becomes empty.
 */
package com.meltatia.elysianmaps.common.model;

public record ClaimEdit(ChunkKey chunk, EditAction action, String nationId) {
    public ClaimEdit {
        nationId = nationId == null ? "" : nationId;
    }
}
