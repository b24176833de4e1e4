/*
 * Where a claim came from: set by hand or from a town.
 */
package com.meltatia.elysianmaps.common.model;

public enum ClaimSource {
    MANUAL,
    TOWN
}
