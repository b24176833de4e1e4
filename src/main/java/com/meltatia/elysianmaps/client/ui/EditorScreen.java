/*
 * A full-screen map editor that draws the map of the parent screen through XaeroEditorRender, puts
 * the OverlayRenderer layer and four opaque panels over it, and holds buttons that call
 * ClientEditorState. Each frame it reads the state again, so the buttons' flags, selection
 * highlights and status text follow the current mode, tool and save progress. Mouse input goes to
 * the widgets first, then to the editor state's click and drag handlers, and whatever is left over
 * the map viewport goes on to the map. A right-button press inside the viewport starts a pan that
 * lasts until release or exit.
 */
package com.meltatia.elysianmaps.client.ui;

import com.meltatia.elysianmaps.client.editor.ClientEditorMode;
import com.meltatia.elysianmaps.client.editor.ClientEditorState;
import com.meltatia.elysianmaps.client.editor.RoadEditorTool;
import com.meltatia.elysianmaps.client.render.MapProjection;
import com.meltatia.elysianmaps.client.render.OverlayRenderer;
import com.meltatia.elysianmaps.client.xaero.XaeroEditorRender;
import com.meltatia.elysianmaps.common.model.EditAction;
import com.meltatia.elysianmaps.common.model.RoadType;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Layout constants are in screen pixels; the map viewport is whatever the top bar, bottom bar,
 * left rail and right panel leave uncovered.
 */
public final class EditorScreen extends Screen {
    private static final int TOP_BAR_HEIGHT = 32;
    private static final int LEFT_RAIL_WIDTH = 116;
    private static final int RIGHT_PANEL_WIDTH = 184;
    private static final int BOTTOM_BAR_HEIGHT = 36;
    private static final int BUTTON_HEIGHT = 22;

    /**
     * Map screen whose drawing and input are reached through XaeroEditorRender; it is also the
     * screen handed back on exit.
     */
    private final Screen parent;
    private final ClientEditorState editorState;
    private final OverlayRenderer overlayRenderer;

    private EditorButton navigateButton;
    private EditorButton claimsButton;
    private EditorButton roadsButton;
    private EditorButton mainRoadButton;
    private EditorButton sideRoadButton;
    private EditorButton offRoadButton;
    private EditorButton claimAddButton;
    private EditorButton claimRemoveButton;
    private EditorButton straightButton;
    private EditorButton curvedButton;
    private EditorButton drawRoadButton;
    private EditorButton editRoadButton;
    private EditorButton finishRoadButton;
    private EditorButton addSegmentButton;
    private EditorButton deleteRoadButton;
    private EditorButton undoButton;
    private EditorButton redoButton;
    private EditorButton saveButton;
    private EditorButton discardButton;
    /**
     * True between a right-button press inside the viewport and its release, while the map sees
     * that press as button 0.
     */
    private boolean rightPanning;

    public EditorScreen(Screen parent, ClientEditorState editorState, OverlayRenderer overlayRenderer) {
        super(Component.m_237113_("MeltatiaMaps Editor"));
        this.parent = parent;
        this.editorState = editorState;
        this.overlayRenderer = overlayRenderer;
    }

    @Override
    protected void m_7856_() {
        final int railButtonWidth = LEFT_RAIL_WIDTH - 16;
        navigateButton = m_142416_(button(8, 58, railButtonWidth, "Navigate", () -> editorState.setMode(ClientEditorMode.NONE)));
        claimsButton = m_142416_(button(8, 84, railButtonWidth, "Claims", () -> editorState.setMode(ClientEditorMode.CLAIMS)));
        roadsButton = m_142416_(button(8, 110, railButtonWidth, "Roads", () -> editorState.setMode(ClientEditorMode.ROADS)));

        // With a 184 px panel, inspectWidth is 168 and half is (168-2)/2=83, so a pair leaves a 2
        // px gap and ends at inspectX+168; third is 164/3=54, and the three road-type buttons sit
        // at offsets 0, 56 and 112.
        int inspectX = f_96543_ - RIGHT_PANEL_WIDTH + 8;
        int inspectWidth = RIGHT_PANEL_WIDTH - 16;
        int half = (inspectWidth - 2) / 2;
        claimAddButton = m_142416_(button(inspectX, 58, half, "Add", () -> editorState.setClaimAction(EditAction.ADD)));
        claimRemoveButton = m_142416_(button(inspectX + half + 2, 58, half, "Remove", () -> editorState.setClaimAction(EditAction.REMOVE)));
        drawRoadButton = m_142416_(button(inspectX, 58, half, "Draw", () -> editorState.setRoadTool(RoadEditorTool.DRAW)));
        editRoadButton = m_142416_(button(inspectX + half + 2, 58, half, "Edit", () -> editorState.setRoadTool(RoadEditorTool.EDIT)));
        int third = (inspectWidth - 4) / 3;
        mainRoadButton = m_142416_(button(inspectX, 100, third, "Main", () -> editorState.setRoadType(RoadType.MAIN)));
        sideRoadButton = m_142416_(button(inspectX + third + 2, 100, third, "Side", () -> editorState.setRoadType(RoadType.SIDE)));
        offRoadButton = m_142416_(button(inspectX + (third + 2) * 2, 100, third, "Offroad", () -> editorState.setRoadType(RoadType.OFFROAD)));
        straightButton = m_142416_(button(inspectX, 144, half, "Straight", () -> editorState.setCurvedRoadMode(false)));
        curvedButton = m_142416_(button(inspectX + half + 2, 144, half, "Curved", () -> editorState.setCurvedRoadMode(true)));
        finishRoadButton = m_142416_(button(inspectX, 174, inspectWidth, "Finish Road", editorState::finishRoad));
        addSegmentButton = m_142416_(button(inspectX, 100, half, "Add Segment", editorState::addSegmentToSelectedRoad));
        deleteRoadButton = m_142416_(button(inspectX + half + 2, 100, half, "Delete Road", editorState::deleteSelectedRoad));

        // Offset 7 centers the 22 px buttons in the 36 px bottom bar, leaving 7 px above and
        // below.
        int bottomY = f_96544_ - BOTTOM_BAR_HEIGHT + 7;
        undoButton = m_142416_(button(8, bottomY, 64, "Undo", editorState::undo));
        redoButton = m_142416_(button(76, bottomY, 64, "Redo", editorState::redo));
        discardButton = m_142416_(button(f_96543_ - 148, bottomY, 68, "Discard", editorState::discard));
        saveButton = m_142416_(button(f_96543_ - 76, bottomY, 68, "Save", editorState::save));
        saveButton.setPrimary(true);
        m_142416_(button(f_96543_ - 100, 5, 92, "Exit Editor", this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        XaeroEditorRender.renderMap(parent, graphics, mouseX, mouseY, partialTick);
        MapProjection projection = editorProjection();
        overlayRenderer.render(graphics, projection, mouseX, mouseY);
        renderChrome(graphics);
        refreshControls();
        renderLabels(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Four filled panels frame the viewport, then one-pixel border lines run along their inner
     * edges.
     */
    private void renderChrome(GuiGraphics graphics) {
        int bottomTop = f_96544_ - BOTTOM_BAR_HEIGHT;
        int panel = 0xF012171C;
        int border = 0xFF48545C;
        graphics.m_280509_(0, 0, f_96543_, TOP_BAR_HEIGHT, panel);
        graphics.m_280509_(0, TOP_BAR_HEIGHT, LEFT_RAIL_WIDTH, bottomTop, panel);
        graphics.m_280509_(f_96543_ - RIGHT_PANEL_WIDTH, TOP_BAR_HEIGHT, f_96543_, bottomTop, panel);
        graphics.m_280509_(0, bottomTop, f_96543_, f_96544_, panel);
        graphics.m_280509_(0, TOP_BAR_HEIGHT - 1, f_96543_, TOP_BAR_HEIGHT, border);
        graphics.m_280509_(LEFT_RAIL_WIDTH - 1, TOP_BAR_HEIGHT, LEFT_RAIL_WIDTH, bottomTop, border);
        graphics.m_280509_(f_96543_ - RIGHT_PANEL_WIDTH, TOP_BAR_HEIGHT, f_96543_ - RIGHT_PANEL_WIDTH + 1, bottomTop, border);
        graphics.m_280509_(0, bottomTop, f_96543_, bottomTop + 1, border);
    }

    /**
     * Inspector headings depend on the mode; in road mode the Draw tool shows the next-road and
     * geometry headings, and any other tool shows the segment heading.
     */
    private void renderLabels(GuiGraphics graphics) {
        int inspectX = f_96543_ - RIGHT_PANEL_WIDTH + 8;
        boolean claims = editorState.mode() == ClientEditorMode.CLAIMS;
        boolean roads = editorState.mode() == ClientEditorMode.ROADS;
        graphics.m_280614_(f_96547_, f_96539_, 10, 12, 0xFFFFFFFF, false);
        graphics.m_280137_(f_96547_, "Mode: " + modeName(), f_96543_ / 2, 12, 0xFFD8DEE2);
        graphics.m_280056_(f_96547_, "Tools", 8, 42, 0xFF9EABB3, false);
        if (claims) {
            graphics.m_280056_(f_96547_, "Claim action", inspectX, 42, 0xFF9EABB3, false);
        }
        if (roads) {
            graphics.m_280056_(f_96547_, "Road tool", inspectX, 42, 0xFF9EABB3, false);
            if (editorState.roadTool() == RoadEditorTool.DRAW) {
                graphics.m_280056_(f_96547_, "Next road", inspectX, 86, 0xFF9EABB3, false);
                graphics.m_280056_(f_96547_, "Geometry", inspectX, 130, 0xFF9EABB3, false);
            } else {
                graphics.m_280056_(f_96547_, "Segment actions", inspectX, 86, 0xFF9EABB3, false);
            }
        }
        renderBottomStatus(graphics);
    }

    /**
     * Status text goes in the gap between the Redo button (ends at x=140) and the Discard button
     * (starts 148 px from the right). It is skipped if that gap is under 80 px. For example, a
     * width of 384 gives 228-148=80, which is just enough.
     */
    private void renderBottomStatus(GuiGraphics graphics) {
        int statusStart = 148;
        int statusEnd = f_96543_ - 156;
        if (statusEnd - statusStart < 80) {
            return;
        }
        // Pending total adds claims, new roads and road edits; a save in progress takes priority
        // over every other message.
        int pending = editorState.pendingClaims().size() + editorState.pendingRoadCount() + editorState.pendingRoadEditCount();
        String status = "";
        if (editorState.awaitingResult()) {
            status = "Saving changes...";
        } else if (editorState.mode() == ClientEditorMode.ROADS
                && editorState.roadTool() == RoadEditorTool.EDIT
                && editorState.selectedRoadSegment() >= 0) {
            // The segment index is 0-based in the state and shown 1-based, so index 0 reads
            // "Segment 1 selected".
            status = "Segment " + (editorState.selectedRoadSegment() + 1) + " selected";
            if (pending > 0) {
                status += " | " + pending + " pending";
            }
        } else if (pending > 0) {
            // Gives "1 pending change" but "3 pending changes".
            status = pending + " pending change" + (pending == 1 ? "" : "s");
        }
        // Text that fits is centered in the gap; text that is too wide is dropped, not clipped.
        if (!status.isEmpty() && f_96547_.m_92895_(status) <= statusEnd - statusStart) {
            graphics.m_280137_(f_96547_, status, (statusStart + statusEnd) / 2, f_96544_ - BOTTOM_BAR_HEIGHT + 14, 0xFFD8DEE2);
        }
    }

    /**
     * The first block sets f_93624_ from mode and tool, which picks which overlapping group
     * applies. The second block sets f_93623_ from the busy flag and the state's can-checks;
     * EditorButton draws any button without f_93623_ in its dimmed colours. Selection highlights
     * come last, and the Save label switches to "Saving..." while a result is awaited.
     */
    private void refreshControls() {
        boolean busy = editorState.awaitingResult();
        boolean claims = editorState.mode() == ClientEditorMode.CLAIMS;
        boolean roads = editorState.mode() == ClientEditorMode.ROADS;
        boolean roadDraw = roads && editorState.roadTool() == RoadEditorTool.DRAW;
        boolean roadEdit = roads && editorState.roadTool() == RoadEditorTool.EDIT;

        navigateButton.f_93623_ = !busy;
        claimsButton.f_93623_ = !busy;
        roadsButton.f_93623_ = !busy;

        claimAddButton.f_93624_ = claims;
        claimRemoveButton.f_93624_ = claims;
        claimAddButton.f_93623_ = !busy;
        claimRemoveButton.f_93623_ = !busy;

        mainRoadButton.f_93624_ = roadDraw;
        sideRoadButton.f_93624_ = roadDraw;
        offRoadButton.f_93624_ = roadDraw;
        straightButton.f_93624_ = roadDraw;
        curvedButton.f_93624_ = roadDraw;
        drawRoadButton.f_93624_ = roads;
        editRoadButton.f_93624_ = roads;
        finishRoadButton.f_93624_ = roadDraw;
        addSegmentButton.f_93624_ = roadEdit;
        deleteRoadButton.f_93624_ = roadEdit;

        mainRoadButton.f_93623_ = !busy && roadDraw;
        sideRoadButton.f_93623_ = !busy && roadDraw;
        offRoadButton.f_93623_ = !busy && roadDraw;
        straightButton.f_93623_ = !busy && roadDraw;
        curvedButton.f_93623_ = !busy && roadDraw;
        drawRoadButton.f_93623_ = !busy;
        editRoadButton.f_93623_ = !busy;
        finishRoadButton.f_93623_ = roadDraw && editorState.canFinishRoad();
        addSegmentButton.f_93623_ = roadEdit && editorState.canAddSegment();
        deleteRoadButton.f_93623_ = roadEdit && editorState.selectedRoad().isPresent();
        undoButton.f_93623_ = !busy && editorState.canUndo();
        redoButton.f_93623_ = !busy && editorState.canRedo();
        discardButton.f_93623_ = !busy && editorState.hasPendingEdits();
        saveButton.f_93623_ = editorState.canSave();

        navigateButton.setSelected(editorState.mode() == ClientEditorMode.NONE);
        claimsButton.setSelected(editorState.mode() == ClientEditorMode.CLAIMS);
        roadsButton.setSelected(roads);
        claimAddButton.setSelected(editorState.claimAction() == EditAction.ADD);
        claimRemoveButton.setSelected(editorState.claimAction() == EditAction.REMOVE);
        mainRoadButton.setSelected(editorState.roadType() == RoadType.MAIN);
        sideRoadButton.setSelected(editorState.roadType() == RoadType.SIDE);
        offRoadButton.setSelected(editorState.roadType() == RoadType.OFFROAD);
        straightButton.setSelected(!editorState.curvedRoadMode());
        curvedButton.setSelected(editorState.curvedRoadMode());
        drawRoadButton.setSelected(roadDraw);
        editRoadButton.setSelected(roadEdit);
        saveButton.m_93666_(Component.m_237113_(busy ? "Saving..." : "Save"));
    }

    /**
     * Lower-cases the whole name and then capitalizes the first letter, so "CLAIMS" becomes
     * "Claims"; an empty string would throw at charAt(0).
     */
    private String titleCase(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * NONE is shown as "Navigate" to match its rail button, not as its constant name.
     */
    private String modeName() {
        return editorState.mode() == ClientEditorMode.NONE ? "Navigate" : titleCase(editorState.mode().name());
    }

    /**
     * A fresh projection is built on every call, so after a resize the viewport bounds use the
     * current screen size with no cached state.
     */
    private MapProjection editorProjection() {
        return MapProjection.forScreen(parent, Minecraft.m_91087_())
                .withViewport(
                        LEFT_RAIL_WIDTH,
                        TOP_BAR_HEIGHT,
                        f_96543_ - RIGHT_PANEL_WIDTH,
                        f_96544_ - BOTTOM_BAR_HEIGHT
                );
    }

    /**
     * Every button is BUTTON_HEIGHT tall and built as an EditorButton, so it can carry the
     * selected and primary highlights.
     */
    private EditorButton button(int x, int y, int buttonWidth, String label, Runnable action) {
        return Button.m_253074_(Component.m_237113_(label), button -> action.run())
                .m_252987_(x, y, buttonWidth, BUTTON_HEIGHT)
                .build(EditorButton::new);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        MapProjection projection = editorProjection();
        if (button == 1 && projection.contains(mouseX, mouseY)) {
            rightPanning = true;
            XaeroEditorRender.mouseClicked(parent, mouseX, mouseY, 0);
            return true;
        }
        if (editorState.handleMapClick(projection, mouseX, mouseY, button)) {
            return true;
        }
        return projection.contains(mouseX, mouseY)
                && XaeroEditorRender.mouseClicked(parent, mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.m_7979_(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (button == 1 && rightPanning) {
            return true;
        }
        MapProjection projection = editorProjection();
        if (button == 0 && editorState.handleRoadPointDrag(projection, mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && editorState.claimEditing()
                && editorState.handleClaimDrag(projection, mouseX, mouseY)) {
            return true;
        }
        return projection.contains(mouseX, mouseY)
                && XaeroEditorRender.mouseDragged(parent, mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release goes to the map as button 0 to match the press sent when panning began.
        if (button == 1 && rightPanning) {
            rightPanning = false;
            XaeroEditorRender.mouseReleased(parent, mouseX, mouseY, 0);
            return true;
        }
        // This comes before the widget pass, so an active point drag ends whatever the widgets
        // report for this release.
        if (button == 0 && editorState.finishRoadPointDrag()) {
            return true;
        }
        if (super.m_6348_(mouseX, mouseY, button)) {
            return true;
        }
        return editorProjection().contains(mouseX, mouseY)
                && XaeroEditorRender.mouseReleased(parent, mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (super.m_6050_(mouseX, mouseY, delta)) {
            return true;
        }
        return editorProjection().contains(mouseX, mouseY)
                && XaeroEditorRender.mouseScrolled(parent, mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        if (rightPanning) {
            rightPanning = false;
            XaeroEditorRender.mouseReleased(parent, 0, 0, 0);
        }
        editorState.leaveEditor();
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Button with flat custom drawing and two extra highlight flags that the screen sets every
     * frame.
     */
    private static final class EditorButton extends Button {
        private boolean selected;
        private boolean primary;

        private EditorButton(Builder builder) {
            super(builder);
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        private void setPrimary(boolean primary) {
            this.primary = primary;
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int fill;
            int border;
            int label;
            if (!f_93623_) {
                fill = 0xFF1B2024;
                border = 0xFF30383E;
                label = 0xFF69747B;
            } else if (selected || primary) {
                fill = m_198029_() ? 0xFF397E74 : 0xFF2D675F;
                border = 0xFF78C8BA;
                label = 0xFFFFFFFF;
            } else {
                fill = m_198029_() ? 0xFF374249 : 0xFF252D32;
                border = m_198029_() ? 0xFF77848C : 0xFF4A565E;
                label = 0xFFD8DEE2;
            }
            // The border colour fills the whole rectangle, and the fill is drawn one pixel inside
            // it, which leaves a one-pixel outline.
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, fill);
            graphics.m_280653_(
                    Minecraft.m_91087_().f_91062_,
                    m_6035_(),
                    m_252754_() + f_93618_ / 2,
                    m_252907_() + (f_93619_ - 8) / 2,
                    label
            );
        }
    }
}
