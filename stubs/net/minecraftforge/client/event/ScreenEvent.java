// Stand-in for Forge's ScreenEvent (stubs/): the screen events the mod subscribes to.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public interface Init {
        class Post extends ScreenEvent {
            public Post(Screen screen) {
                super(screen);
            }

            /** Adds to the screen's drawn widgets and children. */
            public void addListener(GuiEventListener listener) {
                getScreen().m_142416_(listener);
            }
        }
    }

    public interface Render {
        class Post extends ScreenEvent {
            private final GuiGraphics graphics;
            private final int mouseX;
            private final int mouseY;

            /**
             * No partial tick is kept, though Forge's Render event carries one.
             */
            public Post(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
                super(screen);
                this.graphics = graphics;
                this.mouseX = mouseX;
                this.mouseY = mouseY;
            }

            public GuiGraphics getGuiGraphics() {
                return graphics;
            }

            public int getMouseX() {
                return mouseX;
            }

            public int getMouseY() {
                return mouseY;
            }
        }
    }

    public interface MouseButtonPressed {
        class Pre extends MouseInput {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    public interface MouseDragged {
        class Pre extends MouseInput {
            /**
             * The drag distances are not kept, though Forge's MouseDragged event carries dragX and
             * dragY.
             */
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    public interface KeyPressed {
        class Pre extends ScreenEvent {
            private final int keyCode;
            private final int scanCode;

            /**
             * No modifiers are kept, though Forge's key event carries them along with the key and
             * scan codes.
             */
            public Pre(Screen screen, int keyCode, int scanCode) {
                super(screen);
                this.keyCode = keyCode;
                this.scanCode = scanCode;
            }

            public int getKeyCode() {
                return keyCode;
            }

            public int getScanCode() {
                return scanCode;
            }
        }
    }

    public static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final int button;

        private MouseInput(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }

        public int getButton() {
            return button;
        }
    }
}
