/*
 * In the editor, a left drag pans in Navigate mode, a right drag pans in Claims mode without
 * marking claims, and a scroll zooms. None of these act when made over the left rail.
 */
package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

import xaero.map.gui.GuiMap;

class EditorNavigationTest {
    private static void drag(double fromX, double fromY, double toX, double toY, int button) {
        Host.press(fromX, fromY, button);
        Host.drag(toX, toY, button);
        Host.release(toX, toY, button);
    }

    @Test
    void dragsPanAndScrollingZoomsOnlyInsideTheMapArea() throws Exception {
        TestGame.start();
        GuiMap map = (GuiMap) TestGame.screen();
        click(TestGame.EDITOR);
        // Dragging 40 right and 20 down at 2 GUI pixels a block moves the camera 20 blocks west
        // and 10 north, hence -20 and -10.
        drag(300, 200, 340, 220, 0);
        assertEquals(-20, map.cameraX);
        assertEquals(-10, map.cameraZ);

        click(TestGame.CLAIMS);
        drag(300, 200, 280, 200, 1);
        assertEquals(-10, map.cameraX);
        assertTrue(TestGame.editor().pendingClaims().isEmpty());
        // One scroll step up doubles the scale from 4 to 8.
        Host.scroll(300, 200, 1);
        assertEquals(8, map.scale);

        // The left rail is outside the map area.
        drag(50, 300, 60, 250, 0);
        drag(50, 300, 60, 250, 1);
        Host.scroll(50, 300, 1);
        assertEquals(-10, map.cameraX);
        assertEquals(8, map.scale);
    }
}
