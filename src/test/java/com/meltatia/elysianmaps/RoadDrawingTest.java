package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.click;
import static com.meltatia.elysianmaps.TestGame.editor;
import static com.meltatia.elysianmaps.TestGame.x;
import static com.meltatia.elysianmaps.TestGame.y;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.common.model.MapSnapshot;
import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.RoadType;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.SyncMapDataPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInServer;

class RoadDrawingTest {
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestGame.start();
        click(TestGame.EDITOR);
        click(TestGame.ROADS);
    }

    /**
     * Both tests begin with Draw, Main and Straight chosen, whatever the previous test left.
     */
    @BeforeEach
    void drawMainStraightRoads() {
        click(TestGame.DRAW);
        click(TestGame.MAIN);
        click(TestGame.STRAIGHT);
    }

    private static void point(double blockX, double blockZ) {
        Host.click(x(blockX), y(blockZ));
    }

    /**
     * Keeps the last road of the type in the server's list, so for a type the sample world already
     * holds it yields whichever road comes after it.
     */
    private static RoadRecord saved(RoadType type) {
        return server.world().roads().stream().filter(road -> road.type() == type).reduce((first, second) -> second).orElseThrow();
    }

    @Test
    void roadsOfEachTypeAreDrawnStraightAndCurvedFinishedAndSaved() {
        point(-60, 40);
        point(-20, 60);
        // The midpoint of (-60, 40) and (-20, 60) is block (-40, 50), so a straight main road
        // between the two points colours it gold.
        assertEquals(0xE4BA28, Host.frame().pixel(x(-40), y(50)));
        click(TestGame.FINISH);
        // Finishing is its own history step: undo turns the road back into two pending points, and
        // redo finishes it again.
        click(TestGame.UNDO);
        assertEquals(2, editor().pendingRoadPoints().size());
        click(TestGame.REDO);
        assertEquals(1, editor().pendingRoads().size());

        click(TestGame.SIDE);
        click(TestGame.CURVED);
        point(10, 40);
        point(60, 40);
        point(35, 65);
        // Changing the type finishes the complete curved road.
        click(TestGame.OFFROAD);
        assertEquals(2, editor().pendingRoads().size());
        click(TestGame.STRAIGHT);
        point(-90, -60);
        point(-60, -70);
        // Undo removes the last straight point, leaving one.
        click(TestGame.UNDO);
        assertEquals(1, editor().pendingRoadPoints().size());
        click(TestGame.REDO);
        click(TestGame.SAVE);

        assertEquals(0, editor().pendingRoadCount());
        assertEquals(List.of(new RoadPoint(-60, 40), new RoadPoint(-20, 60)), saved(RoadType.MAIN).points());
        RoadRecord side = saved(RoadType.SIDE);
        assertTrue(side.curved());
        assertEquals(List.of(new RoadPoint(10, 40), new RoadPoint(60, 40), new RoadPoint(35, 65)), side.points());
        assertFalse(saved(RoadType.OFFROAD).curved());
        // The offroad's owner is the joined player's nation.
        assertEquals("aurora", saved(RoadType.OFFROAD).ownerId());
        assertEquals(0xE4BA28, Host.frame().pixel(x(-40), y(50)));
    }

    @Test
    void aFailedSaveKeepsTheEditsForAnotherSave() {
        // The client learns of this road through a sync packet, but the server never stored it, so
        // deleting it must fail.
        RoadRecord stale = new RoadRecord(null, null, null, "aurora", "Aurora", RoadType.MAIN, false,
                List.of(new RoadPoint(-90, -30), new RoadPoint(-60, -30)), null);
        MapSnapshot world = server.world();
        List<RoadRecord> roads = new ArrayList<>(world.roads());
        roads.add(stale);
        MeltatiaNetwork.channel().sendToClient(new SyncMapDataPacket(
                new MapSnapshot(null, world.nations(), world.claims(), world.towns(), roads)));
        // Counted from the server's list, which the sync packet did not touch.
        int stored = world.roads().size();

        // These two points start a new pending road before the tool changes to Edit.
        point(-90, 50);
        point(-70, 50);
        click(TestGame.EDIT);
        // Block (-75, -30) lies on the stale road, so this click selects it for deletion.
        point(-75, -30);
        click(TestGame.DELETE_ROAD);
        click(TestGame.SAVE);
        assertTrue(TestGame.chat().contains("Some MeltatiaMaps road edits were rejected: No road " + stale.id() + " to delete"));
        // The rejected deletion stays pending and so does the drawn road, so another save can send
        // both again.
        assertTrue(editor().roadDeleted(stale.id()));
        assertEquals(1, editor().pendingRoadCount());

        // Undo takes back the deletion, so the second save carries only the drawn road and the
        // server gains one road.
        click(TestGame.UNDO);
        click(TestGame.SAVE);
        assertEquals(0, editor().pendingRoadCount() + editor().pendingRoadEditCount());
        assertEquals(stored + 1, server.world().roads().size());
    }
}
