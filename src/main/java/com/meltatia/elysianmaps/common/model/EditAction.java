/*
 * Whether a claim edit adds or removes a chunk.
 */
package com.meltatia.elysianmaps.common.model;

public enum EditAction {
    ADD,
    REMOVE
}
