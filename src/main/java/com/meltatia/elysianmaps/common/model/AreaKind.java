/*
 * Categories an area can fall into, from unclaimed wilderness up to capital.
 */
package com.meltatia.elysianmaps.common.model;

public enum AreaKind {
    WILDERNESS,
    CLAIMED,
    CONTESTED,
    TOWN,
    CAPITAL
}
