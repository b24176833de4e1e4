/*
 * Server reply that wraps the result of a claim edit batch.
 */
package com.meltatia.elysianmaps.common.network;

import com.meltatia.elysianmaps.common.model.EditResult;

public record ClaimEditResultPacket(EditResult result) {
}
