/*
 * Reads the camera position, scale and dimension of an open map screen through reflection and
 * returns them as an immutable View. Handles are resolved once per screen class, and only for
 * classes that are, or extend, the class named GUI_MAP_CLASS. isSupported only checks that all
 * handles resolved, while read also checks the values, so a supported screen can still give empty.
 * Missing fields and reflective failures give Optional.empty and are not thrown.
 */
package com.meltatia.elysianmaps.client.xaero;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceKey;

/** Reads read-only viewport facts from an open Xaero map screen via reflection. */
public final class XaeroMapView {
    /**
     * Matched against class names along the superclass chain, so the class never has to be loaded
     * here.
     */
    private static final String GUI_MAP_CLASS = "xaero.map.gui.GuiMap";
    /**
     * Empty for screen classes outside that hierarchy or when any of the five fields is missing;
     * the result is cached per class.
     */
    private static final ClassValue<Optional<Accessors>> ACCESSORS = new ClassValue<>() {
        @Override
        protected Optional<Accessors> computeValue(Class<?> type) {
            if (!isGuiMapClass(type)) {
                return Optional.empty();
            }
            try {
                return Optional.of(new Accessors(
                        findField(type, "cameraX"),
                        findField(type, "cameraZ"),
                        findField(type, "scale"),
                        findField(type, "screenScale"),
                        findField(type, "lastViewedDimensionId")));
            } catch (NoSuchFieldException | RuntimeException exception) {
                return Optional.empty();
            }
        }
    };

    private XaeroMapView() {
    }

    public static boolean isSupported(Screen screen) {
        return screen != null && ACCESSORS.get(screen.getClass()).isPresent();
    }

    public static Optional<View> read(Screen screen) {
        if (screen == null) {
            return Optional.empty();
        }
        return ACCESSORS.get(screen.getClass()).flatMap(accessors -> accessors.read(screen));
    }

    private static boolean isGuiMapClass(Class<?> type) {
        // The screen class itself is checked before its superclasses.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (GUI_MAP_CLASS.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the lookup in the editor renderer, this throws when no class in the chain declares
     * the field, and ACCESSORS turns that into empty.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    public record View(String dimension, double centerBlockX, double centerBlockZ, double pixelsPerBlock) {
    }

    private record Accessors(Field cameraX, Field cameraZ, Field scale, Field screenScale, Field dimension) {
        private Optional<View> read(Screen screen) {
            try {
                // getDouble widens numeric primitive fields; any other type throws
                // IllegalArgumentException, which the catch below turns into empty.
                double xaeroScale = scale.getDouble(screen);
                double guiScale = screenScale.getDouble(screen);
                double centerX = cameraX.getDouble(screen);
                double centerZ = cameraZ.getDouble(screen);
                // NaN, infinite values and scales that are zero or negative are rejected, so the
                // division below always has a positive, finite divisor.
                if (!Double.isFinite(xaeroScale) || !Double.isFinite(guiScale)
                        || !Double.isFinite(centerX) || !Double.isFinite(centerZ)
                        || xaeroScale <= 0.0D || guiScale <= 0.0D) {
                    return Optional.empty();
                }
                Object dimensionKey = dimension.get(screen);
                // Any value that is not a ResourceKey, including null, gives an empty id string
                // instead of failing the read.
                String dimensionId = dimensionKey instanceof ResourceKey<?> key ? key.m_135782_().toString() : "";
                // Example: a scale of 4.0 with a screenScale of 2.0 gives 2.0 pixels per block.
                return Optional.of(new View(dimensionId, centerX, centerZ, xaeroScale / guiScale));
            } catch (IllegalAccessException | RuntimeException exception) {
                return Optional.empty();
            }
        }
    }
}
