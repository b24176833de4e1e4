/*
 * One claimed chunk with its nation and color; a null name falls back to the id, and a null source
 * falls back to MANUAL.
 */
package com.meltatia.elysianmaps.common.model;

public record ClaimRecord(ChunkKey chunk, String nationId, String nationName, int color, ClaimSource source) {
    public ClaimRecord {
        nationId = nationId == null ? "" : nationId;
        nationName = nationName == null ? nationId : nationName;
        source = source == null ? ClaimSource.MANUAL : source;
    }
}
