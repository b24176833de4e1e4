/*
 * Unit tests of ClientEditorState on its own, without the game. Map clicks go straight to
 * handleMapClick through a fixed one-pixel-a-block projection, stored roads come from a field the
 * test can swap, and outgoing packets are collected in a list. The tests cover the separate undo
 * histories of claims and roads, splitting straight and curved segments, and the caps of 64 roads
 * and 256 points.
 */
package com.meltatia.elysianmaps.client.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.client.render.MapProjection;
import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.RoadType;
import com.meltatia.elysianmaps.common.network.RoadEditPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ClientEditorStateTest {
    /** One pixel a block, block (0, 0) at screen (0, 0). */
    private static final MapProjection VIEW = new MapProjection("minecraft:overworld", 0, 0, 1, 0, 0, -2000, -2000, 2000, 2000);

    private final List<Object> sent = new ArrayList<>();
    private List<RoadRecord> stored = List.of();
    /**
     * The lambda reads stored on each call, so reassigning stored changes the saved roads the
     * editor sees for any dimension; sent collects each outgoing packet.
     */
    private final ClientEditorState editor = new ClientEditorState(dimension -> stored, sent::add);

    private void click(double blockX, double blockZ) {
        editor.handleMapClick(VIEW, blockX, blockZ, 0);
    }

    private static RoadRecord road(boolean curved, List<RoadPoint> points) {
        return new RoadRecord(null, null, null, "aurora", "Aurora", RoadType.MAIN, curved, points, null);
    }

    @Test
    void undoAndRedoWalkEachHistoryAndANewChangeDropsTheRedo() {
        // Block x 0, 16 and 32 fall in chunks 0, 1 and 2.
        editor.setMode(ClientEditorMode.CLAIMS);
        click(0, 0);
        click(16, 0);
        click(32, 0);
        editor.undo();
        editor.undo();
        editor.redo();
        assertEquals(2, editor.pendingClaims().size());
        // A new claim made after an undo clears what redo could restore.
        click(48, 0);
        assertFalse(editor.canRedo());

        editor.setMode(ClientEditorMode.ROADS);
        // Roads keep a history of their own, which is empty even though claims have steps.
        assertFalse(editor.canUndo());
        click(0, 0);
        click(10, 0);
        editor.finishRoad();
        click(20, 0);
        // The first undo removes point (20, 0); the second undoes the finish.
        editor.undo();
        assertTrue(editor.pendingRoadPoints().isEmpty());
        editor.undo();
        assertEquals(List.of(new RoadPoint(0, 0), new RoadPoint(10, 0)), editor.pendingRoadPoints());
        assertTrue(editor.pendingRoads().isEmpty());
        editor.redo();
        editor.redo();
        assertEquals(1, editor.pendingRoads().size());
        assertEquals(List.of(new RoadPoint(20, 0)), editor.pendingRoadPoints());
        // Back in Claims mode the claim history is intact: three claims, and one undo leaves two.
        editor.setMode(ClientEditorMode.CLAIMS);
        editor.undo();
        assertEquals(2, editor.pendingClaims().size());
    }

    @Test
    void addSegmentSplitsTheSelectedSegmentOfStraightAndCurvedRoadsAtItsMidpoint() {
        RoadRecord straight = road(false, List.of(new RoadPoint(0, 0), new RoadPoint(100, 0), new RoadPoint(100, 100)));
        RoadRecord curved = road(true, List.of(new RoadPoint(0, 300), new RoadPoint(100, 300), new RoadPoint(50, 400)));
        stored = List.of(straight, curved);
        editor.setMode(ClientEditorMode.ROADS);
        editor.setRoadTool(RoadEditorTool.EDIT);
        // Block (100, 40) lies on the second segment, (100, 0) to (100, 100), which is index 1.
        click(100, 40);
        assertEquals(1, editor.selectedRoadSegment());
        editor.addSegmentToSelectedRoad();
        assertEquals(List.of(new RoadPoint(0, 0), new RoadPoint(100, 0), new RoadPoint(100, 50), new RoadPoint(100, 100)),
                editor.modifiedRoad(straight.id()).orElseThrow().points());
        // The curve's midpoint at t = 0.5 is (50, 350).
        click(50, 350);
        editor.addSegmentToSelectedRoad();
        // The curved lists read as a start followed by each segment's end and control point.
        // Splitting at t = 0.5 halves each control line: (0, 300)-(50, 400) gives control (25,
        // 350), (50, 400)-(100, 300) gives (75, 350), and the new shared end is (50, 350).
        assertEquals(List.of(new RoadPoint(0, 300), new RoadPoint(50, 350), new RoadPoint(25, 350),
                new RoadPoint(100, 300), new RoadPoint(75, 350)), editor.modifiedRoad(curved.id()).orElseThrow().points());
        // Pressing the shared end keeps the selected segment; pressing a control picks that control's segment.
        click(75, 350);
        editor.finishRoadPointDrag();
        click(50, 350);
        editor.finishRoadPointDrag();
        assertEquals(1, editor.selectedRoadSegment());
        click(25, 350);
        editor.finishRoadPointDrag();
        assertEquals(0, editor.selectedRoadSegment());
        // The presses moved no point, so the one undo takes back the curved split.
        editor.undo();
        assertTrue(editor.modifiedRoad(curved.id()).isEmpty());
    }

    @Test
    void roadsStopAtSixtyFourAndPointsAtTwoHundredFiftySix() {
        // A stored road already at 256 points, at z 1000, away from the roads drawn below.
        stored = List.of(road(false, IntStream.range(0, 256).mapToObj(x -> new RoadPoint(x * 4, 1000)).toList()));
        editor.setMode(ClientEditorMode.ROADS);
        for (int x = 0; x < 257; x++) {
            click(x, 0);
        }
        // 257 clicks leave 256 points, so the last click is dropped.
        assertEquals(256, editor.pendingRoadPoints().size());
        editor.finishRoad();
        for (int road = 1; road < 64; road++) {
            click(road * 10, 100);
            click(road * 10, 110);
            editor.finishRoad();
        }
        click(0, 200);
        // With 64 roads pending, this click starts no new point.
        assertTrue(editor.pendingRoadPoints().isEmpty());
        editor.setRoadTool(RoadEditorTool.EDIT);
        // Block (2, 1000) lies on the stored road, whose 256 points leave no room for a split.
        click(2, 1000);
        assertFalse(editor.canAddSegment());
        editor.save();
        // The first packet sent carries all 64 pending roads.
        assertEquals(64, ((RoadEditPacket) sent.get(0)).roadsToSave().size());
    }
}
