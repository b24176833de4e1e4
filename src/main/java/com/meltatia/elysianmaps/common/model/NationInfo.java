/*
 * A nation's id, display name and color; a null or blank name shows the id instead.
 */
package com.meltatia.elysianmaps.common.model;

public record NationInfo(String id, String name, int color, boolean manualColor) {
    public NationInfo {
        id = id == null ? "" : id;
        name = name == null || name.isBlank() ? id : name;
    }
}
