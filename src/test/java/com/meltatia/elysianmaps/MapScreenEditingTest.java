/*
 * Checks that the mod's four keys work on Xaero's map screen without opening the editor: they
 * toggle claim or road editing and cycle road type and curve mode. While editing is on, the map's
 * camera does not move; it pans again once editing is off.
 */
package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.chunk;
import static com.meltatia.elysianmaps.TestGame.editor;
import static com.meltatia.elysianmaps.TestGame.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.common.model.RoadType;

import org.junit.jupiter.api.Test;

import standin.Host;

import xaero.map.gui.GuiMap;

class MapScreenEditingTest {
    @Test
    void theModsKeysTurnEditingOnTheMapScreenOnAndOffAndEditingWithholdsClicksFromTheMap() throws Exception {
        TestGame.start();
        GuiMap map = (GuiMap) TestGame.screen();
        double[] from = chunk(-3, 3);
        double[] to = chunk(-1, 3);

        key("key.elysianmaps.toggle_claim_editor");
        Host.press(from[0], from[1], 0);
        Host.drag(to[0], to[1], 0);
        Host.release(to[0], to[1], 0);
        // The press and the one drag event land on chunks (-3, 3) and (-1, 3), and the count is 2,
        // so chunk (-2, 3) between them is not filled in.
        assertEquals(2, editor().pendingClaims().size());
        assertTrue(TestGame.green(Host.frame().pixel(from[0], from[1])));
        assertEquals(0, map.cameraX);

        key("key.elysianmaps.toggle_road_editor");
        Host.click(from[0], from[1]);
        Host.click(to[0], to[1]);
        assertEquals(2, editor().pendingRoadPoints().size());
        assertEquals(0, map.cameraX);

        key("key.elysianmaps.cycle_road_type");
        assertEquals(RoadType.SIDE, editor().roadType());
        // Cycling the type leaves one pending road, so it finishes the two-point road in progress.
        assertEquals(1, editor().pendingRoads().size());
        key("key.elysianmaps.toggle_curve_mode");
        assertTrue(editor().curvedRoadMode());

        key("key.elysianmaps.toggle_road_editor");
        Host.press(from[0], from[1], 0);
        Host.drag(to[0], to[1], 0);
        Host.release(to[0], to[1], 0);
        // With editing off the drag pans: 64 GUI pixels at 2 per block is 32 blocks.
        assertEquals(-32, map.cameraX);
    }
}
