/*
 * Outcome of a batch of claim edits, held as unmodifiable lists; success() is true only when
 * nothing was rejected, even if some claims were applied.
 */
package com.meltatia.elysianmaps.common.model;

import java.util.List;

public record EditResult(List<ClaimRecord> applied, List<EditRejection> rejected) {
    public EditResult {
        applied = List.copyOf(applied == null ? List.of() : applied);
        rejected = List.copyOf(rejected == null ? List.of() : rejected);
    }

    public boolean success() {
        return rejected.isEmpty();
    }
}
