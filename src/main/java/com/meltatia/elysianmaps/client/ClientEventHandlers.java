/*
 * Adds map controls to the screens XaeroScreenDetector recognizes, and routes their render, mouse
 * and key events to the shared editor and overlay objects. On each such screen init it builds a
 * framed column of two icon buttons, Editor above Layers, plus a hidden layer panel whose three
 * checkboxes flip ClientToggles. Layers shows or hides that panel. Editor hides every control
 * before handing off to EditorScreen. Render events draw the OverlayRenderer over the current map
 * screen. Clicks and drags go to ClientEditorState and are canceled when it reports them handled,
 * while the four rebindable keys are canceled whenever one matches.
 */
package com.meltatia.elysianmaps.client;

import com.meltatia.elysianmaps.client.editor.ClientEditorState;
import com.meltatia.elysianmaps.client.render.MapProjection;
import com.meltatia.elysianmaps.client.render.OverlayRenderer;
import com.meltatia.elysianmaps.client.ui.EditorScreen;
import com.meltatia.elysianmaps.client.xaero.XaeroScreenDetector;
import com.meltatia.elysianmaps.common.MeltatiaConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

public final class ClientEventHandlers
{
    /**
     * Side of each square menu button in pixels; it is also the checkbox height and the vertical
     * step between the two buttons, so Layers sits directly under Editor.
     */
    private static final int CONTROL_SIZE = 20;
    /**
     * Horizontal space between the button column and the layer panel: the panel's left edge is 9 +
     * 20 + 2 = 31.
     */
    private static final int CONTROL_GAP = 2;
    /**
     * The frame reaches 1 px past the buttons on every side, so with the column at (9, 46) it
     * spans from (8, 45) and is 22 x 42.
     */
    private static final int CONTROL_FRAME_PADDING = 1;
    /**
     * Longest side, in pixels, of an icon drawn inside a button; the shorter side is scaled by
     * MenuIcon to keep the source aspect ratio.
     */
    private static final int ICON_SIZE = 12;
    private static final int CREATE_TRAIN_MAP_LEFT = 3;
    private static final int CREATE_TRAIN_MAP_TOP = 30;
    private static final int CREATE_TRAIN_MAP_WIDTH = 33;
    private static final int CREATE_TRAIN_MAP_HEIGHT = 14;
    /**
     * The size fits three 68 x 20 checkboxes placed 4 px in and 22 px apart: the last ends at 48 +
     * 20 = 68 of 72 in height, and 4 + 68 = 72 of 76 in width, leaving a 4 px margin.
     */
    private static final int LAYER_PANEL_WIDTH = 76;
    private static final int LAYER_PANEL_HEIGHT = 72;
    /**
     * Draws the 653 x 708 region at (366, 263) of a 1254 x 1254 texture, shifted 1 px right.
     */
    private static final MenuIcon EDITOR_ICON = new MenuIcon(
        new ResourceLocation(MeltatiaConstants.MOD_ID, "textures/gui/editor.png"), 1254, 1254,
        366, 263, 653, 708, 1, 0);
    /**
     * Draws the 483 x 477 region at (270, 237) of a 1024 x 1024 texture, shifted 1 px down.
     */
    private static final MenuIcon LAYERS_ICON = new MenuIcon(
        new ResourceLocation(MeltatiaConstants.MOD_ID, "textures/gui/layers.png"), 1024, 1024,
        270, 237, 483, 477, 0, 1);

    private static final String KEY_CATEGORY = "key.categories.elysianmaps";
    /**
     * The four editor actions default to C, R, T and V and share one category, so they are listed
     * together.
     */
    private static final KeyMapping CLAIM_EDITOR_KEY =
        new KeyMapping("key.elysianmaps.toggle_claim_editor", GLFW.GLFW_KEY_C, KEY_CATEGORY);
    private static final KeyMapping ROAD_EDITOR_KEY =
        new KeyMapping("key.elysianmaps.toggle_road_editor", GLFW.GLFW_KEY_R, KEY_CATEGORY);
    private static final KeyMapping ROAD_TYPE_KEY =
        new KeyMapping("key.elysianmaps.cycle_road_type", GLFW.GLFW_KEY_T, KEY_CATEGORY);
    private static final KeyMapping CURVE_MODE_KEY =
        new KeyMapping("key.elysianmaps.toggle_curve_mode", GLFW.GLFW_KEY_V, KEY_CATEGORY);
    /** Registered with the game by MeltatiaMapsClientMod, so they can be rebound in Controls. */
    static final List<KeyMapping> EDITOR_KEYS = List.of(CLAIM_EDITOR_KEY, ROAD_EDITOR_KEY, ROAD_TYPE_KEY, CURVE_MODE_KEY);

    private final ClientToggles toggles;
    private final ClientEditorState editorState;
    private final OverlayRenderer overlayRenderer;

    public ClientEventHandlers(ClientMapState mapState, ClientToggles toggles, ClientEditorState editorState)
    {
        this.toggles = toggles;
        this.editorState = editorState;
        // One renderer is built here and used both for the overlay on the map screen and by every
        // EditorScreen this handler opens.
        this.overlayRenderer = new OverlayRenderer(mapState, toggles, editorState);
    }

    /**
     * Runs on every screen init, so widgets are rebuilt each time and the checkboxes take their
     * ticks from the current toggle values rather than from earlier widgets.
     */
    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event)
    {
        if (!XaeroScreenDetector.isXaeroMapScreen(event.getScreen())) return;

        // The controls sit at a fixed position: Editor at (9, 46), Layers at (9, 66), and the
        // panel at (31, 66), level with Layers.
        int controlLeft = 9;
        int controlTop = 46;
        int layersTop = controlTop + CONTROL_SIZE;
        int panelLeft = controlLeft + CONTROL_SIZE + CONTROL_GAP;
        int panelTop = layersTop;

        LayerPanel panel = new LayerPanel(panelLeft, panelTop, LAYER_PANEL_WIDTH, LAYER_PANEL_HEIGHT);
        ToggleCheckbox claims = new ToggleCheckbox(panelLeft + 4, panelTop + 4, "Claims",
            toggles.showClaims(), toggles::toggleClaims);
        ToggleCheckbox markers = new ToggleCheckbox(panelLeft + 4, panelTop + 26, "Towns",
            toggles.showMarkers(), toggles::toggleMarkers);
        ToggleCheckbox roads = new ToggleCheckbox(panelLeft + 4, panelTop + 48, "Roads",
            toggles.showRoads(), toggles::toggleRoads);

        List<AbstractWidget> layerWidgets = List.of(panel, claims, markers, roads);
        // The layer panel and its checkboxes start hidden and are only shown by the Layers button.
        setVisible(layerWidgets, false);
        // Filled after the button lambdas are built, so Editor's action can hide the frame and
        // both buttons, itself included.
        List<AbstractWidget> mapControls = new ArrayList<>();
        ControlFrame controlFrame = new ControlFrame(controlLeft - CONTROL_FRAME_PADDING, controlTop - CONTROL_FRAME_PADDING,
            CONTROL_SIZE + CONTROL_FRAME_PADDING * 2, CONTROL_SIZE * 2 + CONTROL_FRAME_PADDING * 2);
        MenuButton layersButton = menuButton(controlLeft, layersTop, LAYERS_ICON, "Layers", "Map layers",
            () ->
            {
                // Reads the panel's f_93624_, the flag setVisible writes, so each click inverts
                // the panel's current state and applies the result to all four layer widgets
                // together.
                boolean open = !panel.f_93624_;
                setVisible(layerWidgets, open);
            });
        MenuButton editorButton = menuButton(controlLeft, controlTop, EDITOR_ICON, "Editor", "Map editor",
            () ->
            {
                // Hides every control before passing a new EditorScreen to m_91152_; the map
                // screen is given to EditorScreen as its first argument.
                setVisible(mapControls, false);
                setVisible(layerWidgets, false);
                Minecraft.m_91087_().m_91152_(new EditorScreen(event.getScreen(), editorState, overlayRenderer));
            });
        mapControls.add(controlFrame);
        mapControls.add(editorButton);
        mapControls.add(layersButton);
        // Each widget is added as a listener in order, with the frame before the buttons and the
        // panel before its checkboxes, so backgrounds are registered ahead of what sits on them.
        event.addListener(controlFrame);
        event.addListener(editorButton);
        event.addListener(layersButton);
        layerWidgets.forEach(event::addListener);
    }

    @SubscribeEvent
    public void onScreenRender(ScreenEvent.Render.Post event)
    {
        // Skips render events from any screen other than the one in the client's f_91080_, so the
        // overlay is drawn only for that screen.
        if (event.getScreen() != Minecraft.m_91087_().f_91080_) return;
        if (!XaeroScreenDetector.isXaeroMapScreen(event.getScreen())) return;
        overlayRenderer.render(event.getGuiGraphics(), event.getScreen(),
            event.getMouseX(), event.getMouseY());
    }

    @SubscribeEvent
    public void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event)
    {
        if (!XaeroScreenDetector.isXaeroMapScreen(event.getScreen())) return;
        // Clicks reach the editor only while editing() holds; a click it handles is canceled so
        // the map screen does not also act on it.
        if (!editorState.editing()) return;
        // The projection is rebuilt for every event from the screen and the client.
        MapProjection projection = MapProjection.forScreen(event.getScreen(), Minecraft.m_91087_());
        if (editorState.handleMapClick(projection, event.getMouseX(), event.getMouseY(), event.getButton()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onMouseDragged(ScreenEvent.MouseDragged.Pre event)
    {
        if (!XaeroScreenDetector.isXaeroMapScreen(event.getScreen())) return;
        // Drags use the narrower claimEditing() check, so in other editing modes they pass through
        // to the map.
        if (!editorState.claimEditing()) return;
        MapProjection projection = MapProjection.forScreen(event.getScreen(), Minecraft.m_91087_());
        if (editorState.handleClaimDrag(projection, event.getMouseX(), event.getMouseY()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onKeyPressed(ScreenEvent.KeyPressed.Pre event)
    {
        if (!XaeroScreenDetector.isXaeroMapScreen(event.getScreen())) return;
        int key = event.getKeyCode();
        int scanCode = event.getScanCode();
        // The first mapping whose m_90832_ check matches wins, so if two bindings share a key only
        // the earlier action runs; an unmatched key returns without canceling.
        if (CLAIM_EDITOR_KEY.m_90832_(key, scanCode)) editorState.toggleClaimEditor();
        else if (ROAD_EDITOR_KEY.m_90832_(key, scanCode)) editorState.toggleRoadEditor();
        else if (ROAD_TYPE_KEY.m_90832_(key, scanCode)) editorState.cycleRoadType();
        else if (CURVE_MODE_KEY.m_90832_(key, scanCode)) editorState.toggleCurveMode();
        else return;
        // A key the editor used does not reach the map screen.
        event.setCanceled(true);
    }

    /**
     * Builds a square CONTROL_SIZE button whose click runs action and whose tooltip text is
     * separate from its title; the build factory makes the result a MenuButton that carries the
     * icon.
     */
    private MenuButton menuButton(int left, int top, MenuIcon icon, String title, String tooltip, Runnable action)
    {
        return Button.m_253074_(Component.m_237113_(title), button -> action.run())
            .m_252987_(left, top, CONTROL_SIZE, CONTROL_SIZE)
            .m_257505_(Tooltip.m_257550_(Component.m_237113_(tooltip)))
            .build(builder -> new MenuButton(builder, icon));
    }

    /**
     * Writes f_93624_ on each widget; MenuButton and the layer-toggle click both rely on this
     * being the flag that is read back.
     */
    private static void setVisible(List<? extends AbstractWidget> widgets, boolean visible)
    {
        widgets.forEach(widget -> widget.f_93624_ = visible);
    }

    /**
     * Background behind the two buttons; its constructor clears f_93623_, the flag MenuButton
     * reads to choose its brightness.
     */
    private static final class ControlFrame extends AbstractWidget
    {
        private ControlFrame(int left, int top, int width, int height)
        {
            super(left, top, width, height, Component.m_237113_("Map controls"));
            f_93623_ = false;
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            // Fills the whole bounds with the border color, then an inset 1 px smaller on every
            // side, leaving a 1 px outline.
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                m_252907_() + f_93619_, 0xFF59656D);
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1,
                m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0xEE252D32);
        }

        @Override
        public void m_168797_(NarrationElementOutput output)
        {
            output.m_169146_(NarratedElementType.TITLE, m_6035_());
        }
    }

    /**
     * Source region of a texture plus a pixel offset applied after centering the icon in a button.
     */
    private record MenuIcon(ResourceLocation texture, int textureWidth, int textureHeight,
        int u, int v, int sourceWidth, int sourceHeight, int offsetX, int offsetY)
    {
        /**
         * The longer source side gets maximumSize, and the shorter one is scaled to match with a
         * floor of 1. For the editor icon (653 x 708) at 12, height is 12 and width is round(7836
         * / 708) = round(11.07) = 11. A square source gets maximumSize on both sides.
         */
        private int displayWidth(int maximumSize)
        {
            return sourceWidth >= sourceHeight
                ? maximumSize
                : Math.max(1, Math.round((float)(maximumSize * sourceWidth) / sourceHeight));
        }

        private int displayHeight(int maximumSize)
        {
            return sourceHeight >= sourceWidth
                ? maximumSize
                : Math.max(1, Math.round((float)(maximumSize * sourceHeight) / sourceWidth));
        }
    }

    private static final class MenuButton extends Button
    {
        private final MenuIcon icon;

        private MenuButton(Button.Builder builder, MenuIcon icon)
        {
            super(builder);
            this.icon = icon;
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            boolean hovered = m_274382_();
            // Brightness is full when idle, 0.9 when hovered, and 0.25 when f_93623_ is false.
            float brightness = this.f_93623_ ? (hovered ? 0.9F : 1.0F) : 0.25F;
            int displayWidth = icon.displayWidth(ICON_SIZE);
            int displayHeight = icon.displayHeight(ICON_SIZE);
            // Centers the icon, then applies its offset: for the editor icon, x is left + (20 -
            // 11) / 2 + 1 = left + 5, and y is top + 4, raised 1 px while hovered.
            int x = m_252754_() + (f_93618_ - displayWidth) / 2 + icon.offsetX();
            int y = m_252907_() + (f_93619_ - displayHeight) / 2 + icon.offsetY()
                - (hovered ? 1 : 0);
            // The tint set here applies to the texture draw and is reset in finally, so later
            // drawing is not darkened even if the draw throws.
            RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0F);
            try
            {
                graphics.m_280411_(icon.texture(), x, y, displayWidth, displayHeight,
                    icon.u(), icon.v(), icon.sourceWidth(), icon.sourceHeight(),
                    icon.textureWidth(), icon.textureHeight());
            }
            finally
            {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Backing for the layer checkboxes: a translucent fill with lighter top and left edges and
     * darker bottom and right edges; its constructor clears f_93623_.
     */
    private static final class LayerPanel extends AbstractWidget
    {
        private LayerPanel(int left, int top, int width, int height)
        {
            super(left, top, width, height, Component.m_237113_("Layers"));
            f_93623_ = false;
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                m_252907_() + f_93619_, 0xE612171C);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, 0xFF82909A);
            graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_,
                m_252907_() + f_93619_, 0xFF323B42);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, 0xFF82909A);
            graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_,
                m_252907_() + f_93619_, 0xFF323B42);
        }

        @Override
        public void m_168797_(NarrationElementOutput output)
        {
            output.m_169146_(NarratedElementType.TITLE, m_6035_());
        }
    }

    private static final class ToggleCheckbox extends Checkbox
    {
        private final Runnable toggle;

        /**
         * Width is fixed at 68 to fit the panel; the initial tick comes from the current toggle
         * value, so box and flag start in step.
         */
        private ToggleCheckbox(int x, int y, String label, boolean selected, Runnable toggle)
        {
            super(x, y, 68, CONTROL_SIZE, Component.m_237113_(label), selected);
            this.toggle = toggle;
        }

        @Override
        public void m_5691_()
        {
            // The parent state flips first and then the shared flag flips, keeping both inverted
            // together on each press.
            super.m_5691_();
            this.toggle.run();
        }
    }
}
