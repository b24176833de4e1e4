/*
 * Runs one call on a map editor screen with parts of its display turned off, then puts every
 * changed value back. Each call first hides the screen's AbstractWidget children by clearing
 * f_93624_ on each. A full draw also sets five boolean flags on a static settings object, found by
 * reflection, to false and sets the listed boolean screen fields to true. Each change records the
 * prior values, and the restores run in a finally block in reverse order, so an exception from the
 * wrapped call still undoes them. Reflective handles are cached per screen class, and a failed
 * lookup means that part is skipped.
 */
package com.meltatia.elysianmaps.client.xaero;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Presents an open editor with live-only UI suppressed, then restores the suppressed state. */
public final class XaeroEditorRender {
    /**
     * Loaded through the screen class's own loader with initialization off, so looking it up never
     * runs its static initializers.
     */
    private static final String WORLD_MAP_CLASS = "xaero.map.WorldMap";
    /**
     * Every name must be declared on the settings object's runtime class itself; if one is
     * missing, the whole settings access is empty for that screen class.
     */
    private static final List<String> HIDDEN_SETTING_FIELDS = List.of("coordinates", "hoveredBiome",
            "displayZoom", "displayCaveModeStart", "debug");
    /**
     * Each name is searched through the screen's class hierarchy, and names that are not found are
     * skipped rather than failing.
     */
    private static final List<String> SUPPRESSED_SCREEN_BOOLEAN_FIELDS = List.of("create$failedToRenderTrainMap");
    /**
     * Computed once per screen class and kept by ClassValue, so an empty result, including one
     * caused by a null settings value at first lookup, is never retried for that class.
     */
    private static final ClassValue<Optional<SettingsAccess>> SETTINGS_ACCESS = new ClassValue<>() {
        @Override
        protected Optional<SettingsAccess> computeValue(Class<?> type) {
            try {
                Class<?> worldMap = Class.forName(WORLD_MAP_CLASS, false, type.getClassLoader());
                Field settings = worldMap.getDeclaredField("settings");
                settings.setAccessible(true);
                // A null target works only because the settings field is static.
                Object settingsValue = settings.get(null);
                if (settingsValue == null) {
                    return Optional.empty();
                }
                List<Field> hiddenFields = new ArrayList<>();
                for (String fieldName : HIDDEN_SETTING_FIELDS) {
                    // The lookup uses getDeclaredField on the concrete class, so flags inherited
                    // from a superclass are not found.
                    Field field = settingsValue.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    hiddenFields.add(field);
                }
                // Only Field handles are cached, not the settings object, so each suppress call
                // reads the current static value again.
                return Optional.of(new SettingsAccess(settings, List.copyOf(hiddenFields)));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                return Optional.empty();
            }
        }
    };
    /**
     * Cached per screen class; a class with none of the names gets an empty list, and the suppress
     * and restore loops then do nothing.
     */
    private static final ClassValue<List<Field>> SCREEN_BOOLEAN_FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (String fieldName : SUPPRESSED_SCREEN_BOOLEAN_FIELDS) {
                findField(type, fieldName).ifPresent(fields::add);
            }
            return List.copyOf(fields);
        }
    };

    private XaeroEditorRender() {
    }

    /**
     * Changes are applied in the order widgets, settings, screen fields, and undone in the
     * opposite order in the finally block below.
     */
    public static void renderMap(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<WidgetVisibility> widgets = hideWidgets(screen.m_6702_());
        // When no access exists or suppress fails, EMPTY stands in, and its restore returns at
        // once.
        SettingsSnapshot settings = SETTINGS_ACCESS.get(screen.getClass())
                .flatMap(SettingsAccess::suppress).orElse(SettingsSnapshot.EMPTY);
        BooleanFieldSnapshot screenFields = suppressScreenFields(screen);
        try {
            screen.m_88315_(graphics, mouseX, mouseY, partialTick);
        } finally {
            screenFields.restore();
            settings.restore();
            restoreWidgets(widgets);
        }
    }

    /**
     * Input handlers only hide widgets; settings and screen fields keep their live values while
     * the event is handled.
     */
    public static boolean mouseClicked(Screen screen, double mouseX, double mouseY, int button) {
        return withHiddenWidgets(screen, () -> screen.m_6375_(mouseX, mouseY, button));
    }

    public static boolean mouseDragged(Screen screen, double mouseX, double mouseY, int button,
                                       double dragX, double dragY) {
        return withHiddenWidgets(screen, () -> screen.m_7979_(mouseX, mouseY, button, dragX, dragY));
    }

    public static boolean mouseReleased(Screen screen, double mouseX, double mouseY, int button) {
        return withHiddenWidgets(screen, () -> screen.m_6348_(mouseX, mouseY, button));
    }

    public static boolean mouseScrolled(Screen screen, double mouseX, double mouseY, double delta) {
        return withHiddenWidgets(screen, () -> screen.m_6050_(mouseX, mouseY, delta));
    }

    /**
     * The supplier's result is returned unchanged, and widget visibility is restored even when it
     * throws.
     */
    private static boolean withHiddenWidgets(Screen screen, BooleanSupplier input) {
        List<WidgetVisibility> widgets = hideWidgets(screen.m_6702_());
        try {
            return input.getAsBoolean();
        } finally {
            restoreWidgets(widgets);
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first field with that
     * name; a RuntimeException, such as from setAccessible, ends the search with empty.
     */
    private static Optional<Field> findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException exception) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Each prior value is recorded before its field is set, so previous.size() always equals the
     * number of fields already changed.
     */
    private static BooleanFieldSnapshot suppressScreenFields(Screen screen) {
        List<Field> fields = SCREEN_BOOLEAN_FIELDS.get(screen.getClass());
        List<Boolean> previous = new ArrayList<>(fields.size());
        try {
            for (Field field : fields) {
                previous.add(field.getBoolean(screen));
                field.setBoolean(screen, true);
            }
            return new BooleanFieldSnapshot(screen, fields, List.copyOf(previous));
        } catch (IllegalAccessException | RuntimeException exception) {
            // Example: with fields a and b, if reading b fails, previous holds one value, so only
            // a is rolled back through subList(0, 1).
            BooleanFieldSnapshot partial = new BooleanFieldSnapshot(screen,
                    fields.subList(0, previous.size()), List.copyOf(previous));
            partial.restore();
            // EMPTY is returned after rolling back, so the caller's later restore changes nothing
            // a second time.
            return BooleanFieldSnapshot.EMPTY;
        }
    }

    /**
     * Values that are already false are still recorded, so the restore brings back the exact prior
     * state; children that are not AbstractWidget are left alone.
     */
    private static List<WidgetVisibility> hideWidgets(List<? extends GuiEventListener> children) {
        List<WidgetVisibility> result = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) {
                result.add(new WidgetVisibility(widget, widget.f_93624_));
                widget.f_93624_ = false;
            }
        }
        return result;
    }

    private static void restoreWidgets(List<WidgetVisibility> widgets) {
        for (WidgetVisibility state : widgets) {
            state.widget().f_93624_ = state.visible();
        }
    }

    private record WidgetVisibility(AbstractWidget widget, boolean visible) {
    }

    private record BooleanFieldSnapshot(Object target, List<Field> fields, List<Boolean> values) {
        /**
         * Its null target makes restore a no-op.
         */
        private static final BooleanFieldSnapshot EMPTY = new BooleanFieldSnapshot(null, List.of(), List.of());

        private void restore() {
            if (target == null) {
                return;
            }
            try {
                // Stops at the first failure, so fields after it keep their suppressed values.
                for (int index = 0; index < fields.size(); index++) {
                    fields.get(index).setBoolean(target, values.get(index));
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
    }

    private record SettingsAccess(Field settingsField, List<Field> hiddenFields) {
        /**
         * The static settings object is read again on every call; a null value gives empty, and
         * nothing is changed.
         */
        private Optional<SettingsSnapshot> suppress() {
            List<Boolean> previous = new ArrayList<>(hiddenFields.size());
            try {
                Object settings = settingsField.get(null);
                if (settings == null) {
                    return Optional.empty();
                }
                for (Field field : hiddenFields) {
                    previous.add(field.getBoolean(settings));
                    field.setBoolean(settings, false);
                }
                return Optional.of(new SettingsSnapshot(settings, hiddenFields, List.copyOf(previous)));
            } catch (IllegalAccessException | RuntimeException exception) {
                // Entries in previous match the first hiddenFields by index, so only the flags
                // that were actually changed are written back.
                restorePartial(previous);
                return Optional.empty();
            }
        }

        private void restorePartial(List<Boolean> previous) {
            try {
                Object settings = settingsField.get(null);
                if (settings == null) {
                    return;
                }
                for (int index = 0; index < previous.size(); index++) {
                    hiddenFields.get(index).setBoolean(settings, previous.get(index));
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
    }

    private record SettingsSnapshot(Object settings, List<Field> fields, List<Boolean> values) {
        private static final SettingsSnapshot EMPTY = new SettingsSnapshot(null, List.of(), List.of());

        /**
         * Writes back the values captured at suppress time to the same settings object, even if
         * the static field now holds another one.
         */
        private void restore() {
            if (settings == null) {
                return;
            }
            try {
                for (int index = 0; index < fields.size(); index++) {
                    fields.get(index).setBoolean(settings, values.get(index));
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
    }
}
