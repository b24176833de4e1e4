/*
 * Edits a road of the sample world in the editor. It selects a segment of the main road, drags a
 * point, undoes and redoes the drag, splits the segment, deletes the offroad, and then checks the
 * server's list after saving.
 */
package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.click;
import static com.meltatia.elysianmaps.TestGame.editor;
import static com.meltatia.elysianmaps.TestGame.x;
import static com.meltatia.elysianmaps.TestGame.y;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.RoadType;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInServer;

class RoadEditingTest {
    @Test
    void aStoredRoadIsSelectedReshapedSplitDeletedAndSaved() throws Exception {
        StandInServer server = TestGame.start();
        // Indexes 0 and 2 of the sample world's road list are its main road and its offroad.
        UUID main = server.world().roads().get(0).id();
        UUID offroad = server.world().roads().get(2).id();
        click(TestGame.EDITOR);
        click(TestGame.ROADS);
        click(TestGame.EDIT);
        // Block (20, 2) lies on the main road's second segment, from (0, -4) to (40, 8).
        Host.click(x(20), y(2));
        Host.Frame selected = Host.frame();
        assertTrue(selected.text().contains("Segment 2 selected"));
        // The selected segment's point at (0, -4) is drawn in 0x78C8BA.
        assertEquals(0x78C8BA, selected.pixel(x(0), y(-4)));

        Host.press(x(0), y(-4), 0);
        Host.drag(x(0), y(-12), 0);
        Host.drag(x(0), y(-20), 0);
        // Two drag events and one release make one history step, which a single undo clears.
        Host.release(x(0), y(-20), 0);
        assertEquals(new RoadPoint(0, -20), editor().modifiedRoad(main).orElseThrow().points().get(1));
        click(TestGame.UNDO);
        assertTrue(editor().modifiedRoad(main).isEmpty());
        click(TestGame.REDO);
        // The split inserts (20, -6), the midpoint of (0, -20) and (40, 8).
        click(TestGame.ADD_SEGMENT);
        assertEquals(List.of(new RoadPoint(-40, -8), new RoadPoint(0, -20), new RoadPoint(20, -6), new RoadPoint(40, 8)),
                editor().modifiedRoad(main).orElseThrow().points());

        Host.click(x(-70), y(26));
        click(TestGame.DELETE_ROAD);
        assertTrue(editor().roadDeleted(offroad));
        click(TestGame.SAVE);
        List<RoadRecord> roads = server.world().roads();
        // The offroad is gone, and the changed main road now comes after the side road.
        assertEquals(List.of(RoadType.SIDE, RoadType.MAIN), roads.stream().map(RoadRecord::type).toList());
        assertEquals(4, roads.get(1).points().size());
        assertEquals(0, editor().pendingRoadEditCount());
    }
}
