/*
 * Immutable area description holding a kind, title, subtitle and owners, with a preset for
 * unclaimed wilderness.
 */
package com.meltatia.elysianmaps.common.model;

import java.util.List;

public record AreaDescriptor(AreaKind kind, String title, String subtitle, List<String> owners) {
    public AreaDescriptor {
        title = title == null ? "" : title;
        subtitle = subtitle == null ? "" : subtitle;
        // Null owners become an empty unmodifiable list, and List.copyOf throws if any owner is
        // null.
        owners = List.copyOf(owners == null ? List.of() : owners);
    }

    public static AreaDescriptor wilderness() {
        return new AreaDescriptor(AreaKind.WILDERNESS, "Entering the Wilderness.", "", List.of());
    }
}
